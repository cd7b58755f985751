/*
 * Checks what the app sends to the stub log service. Each test starts the stubs, switches the log
 * service on with AppHarness.override and drives the app. It reads only the events that arrived
 * after a count taken beforehand. Because events go out in batches on a timer, two tests advance
 * the main looper by 15 seconds before waiting for messages.
 */
package com.veldevan.shop.service;

import com.google.gson.JsonObject;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.network.logService.LogEvent;
import com.veldevan.shop.network.logService.LogEventAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 22: what the app does and calls goes to the remote log service, in batches. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogJobTest {

    /**
     * Returns the message field of each stub event from index from to the end, so events logged
     * before the test's baseline are ignored.
     */
    private static List<String> messagesSince(int from) {
        List<JsonObject> events = AppHarness.logService.getEvents();
        return events.subList(from, events.size()).stream().map(e -> e.get("message").getAsString()).collect(Collectors.toList());
    }

    @Test
    public void theAppsRequestsReachTheLogServiceInBatches() throws Exception {
        AppHarness.startStubs();
        AppHarness.override(Config.Key.LOG_SERVICE_ENABLED, "true");
        AppHarness.override(Config.Key.LOG_SERVICE_REQUESTS_ENABLED, "true");
        // The baseline is taken after the overrides and before the start, so the start's own
        // requests are included.
        int from = AppHarness.logService.getEvents().size();
        AppHarness.startToMainNav(null, "United States $USD");
        // fewer than five events wait for the batch timer: the log service sends its queue every 15 seconds
        org.robolectric.shadows.ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        AppHarness.waitFor("log events", () -> messagesSince(from).contains("GET /static-db/app/2.sqlite 200"));
        assertTrue(messagesSince(from).contains("GET /mobile-api/v1/application 303"));
        // The first event after the baseline is expected to be an INFO http event from guestapp
        // whose URL is on the stub mobile API.
        JsonObject event = AppHarness.logService.getEvents().get(from);
        assertEquals("http", event.get("event_type").getAsString());
        assertEquals("INFO", event.get("levelname").getAsString());
        assertEquals("guestapp", event.get("app").getAsString());
        assertTrue(event.get("request_url").getAsString().startsWith(AppHarness.mobileApi.getBaseUrl()));
        // its own posts are not logged
        assertTrue(messagesSince(from).stream().noneMatch(m -> m.contains("/log ")));
    }

    @Test
    public void aBatchSentWithACallbackTellsItsResult() throws Exception {
        AppHarness.startStubs();
        AppHarness.override(Config.Key.LOG_SERVICE_ENABLED, "true");
        AppHarness.startToMainNav(null, "United States $USD");
        // Taken after the app is on the main screen, so the one event sent below is among the few
        // counted.
        int from = AppHarness.logService.getEvents().size();
        // A thread-safe list lets the waitFor polling read results whichever thread the callback
        // adds from.
        List<Boolean> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        LogEvent event = new LogEvent("batch with a callback", new java.util.HashMap<>(), Logger.Level.INFO, new java.util.Date());
        // A batch of one event, sent with a callback that records its success flag; exactly one
        // true is expected.
        new LogEventAction(java.util.Collections.singletonList(event), null, null, (action, success, error) -> results.add(success)).requeue();
        AppHarness.waitFor("the batch's callback", () -> !results.isEmpty());
        assertEquals(java.util.Collections.singletonList(true), results);
        assertTrue(messagesSince(from).contains("batch with a callback"));
    }

    @Test
    public void analyticsReachTheLogUnlessTheirNameIsDenied() throws Exception {
        AppHarness.startStubs();
        AppHarness.override(Config.Key.LOG_SERVICE_ENABLED, "true");
        AppHarness.override(Config.Key.ANALYTICS_ENABLED, "true");
        AppHarness.override(Config.Key.LOG_SERVICE_ANALYTICS_ENABLED, "true");
        // The denylist is a JSON array of event names; only debug_deep_links is denied.
        AppHarness.override(Config.Key.LOG_SERVICE_EVENT_NAME_DENYLIST, "[\"debug_deep_links\"]");
        int from = AppHarness.logService.getEvents().size();
        AppHarness.startToMainNav("https://www.shop.example/debug", "United States $USD");
        AppHarness.click("Deep links");
        AppHarness.settle();
        AppHarness.current.onBackPressed();
        AppHarness.settle();
        AppHarness.click("Style guide");
        AppHarness.settle();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        // Screen events read as event followed by the URL-encoded path, where %2F stands for a
        // slash.
        AppHarness.waitFor("the style guide's event", () -> messagesSince(from).contains("event /%2Fdebug_style_guide"));
        List<String> messages = messagesSince(from);
        assertTrue(messages.toString(), messages.contains("event /%2Fdebug"));
        assertTrue(messages.toString(), !messages.contains("event /%2Fdebug_deep_links"));
        // the start's database downloads are logged with their duration, which is never negative
        AppHarness.waitFor("a network action's event", () -> messagesSince(from).contains("event db_update success"));
        List<JsonObject> events = AppHarness.logService.getEvents();
        // Every db_update success event since the baseline must carry a network_action_duration_ms
        // of zero or more.
        assertTrue(events.subList(from, events.size()).stream().filter(e -> e.get("message").getAsString().equals("event db_update success"))
                .allMatch(e -> e.getAsJsonObject("parameters").get("network_action_duration_ms").getAsLong() >= 0));
        // Clears the denylist for later tests; this line is skipped if an assertion above fails.
        AppHarness.override(Config.Key.LOG_SERVICE_EVENT_NAME_DENYLIST, null);
    }
}

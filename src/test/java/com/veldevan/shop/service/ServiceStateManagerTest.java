/*
 * Checks the order in which the service manager drives its services, with three recorders swapped
 * into its private "services" list by reflection so every lifecycle call lands in one shared log.
 * A fresh manager is driven by direct calls first. The singleton is then driven by Robolectric
 * activities and the main looper clock, to time the delayed pause and the low memory release. A
 * second fresh manager is initialised last, to see which services it appends. The singleton's own
 * list is put back in a finally block, so later tests see the real services even if an assertion
 * fails.
 */
package com.veldevan.shop.service;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.veldevan.shop.Controller;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The services' lifecycle: initialised and started in the order registered, paused and resumed in
 * reverse, released on low memory; the app counts as paused only when no activity resumed within
 * two seconds of the last pause.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStateManagerTest {

    /**
     * Shared log written by every Recorder; each assertion compares it whole, so it is cleared
     * before each phase.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void lifecycleOrderAndDelayedPause() throws Exception {
        // A separate instance, so the direct calls below never touch the singleton the activities
        // drive.
        ServiceStateManager manager = new ServiceStateManager();
        Field field = ServiceStateManager.class.getDeclaredField("services");
        field.setAccessible(true);
        // The singleton's real list, kept so the finally block can restore it.
        List<IService> registered = (List<IService>) field.get(ServiceStateManager.getInstance());

        // A mutable list, since initialize later appends to the list it is given.
        List<IService> recorders = new ArrayList<>(Arrays.asList(new Recorder("a"), new Recorder("b"), new Recorder("c")));
        field.set(manager, recorders);
        // This resume comes before start and adds nothing to the log, so the expected list begins
        // at "a start".
        manager.resume();
        manager.start();
        manager.pause();
        manager.resume();
        // Start runs in list order; pause and resume both run in reverse order (c, b, a).
        assertEquals(Arrays.asList("a start", "b start", "c start", "c pause", "b pause", "a pause", "c resume", "b resume", "a resume"), calls);

        // From here the activity lifecycle, not direct calls, reaches the recorders.
        field.set(ServiceStateManager.getInstance(), recorders);
        try {
            calls.clear();
            // setup() creates, starts and resumes the activity, which resumes the services once.
            ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
            first.pause();
            ShadowLooper.idleMainLooper(1, SECONDS);
            // One second after the pause, the services have not been paused yet.
            assertEquals(Arrays.asList("c resume", "b resume", "a resume"), calls);
            ShadowLooper.idleMainLooper(1, SECONDS);
            // At two seconds the delayed pause arrives, again in reverse order.
            assertEquals(Arrays.asList("c resume", "b resume", "a resume", "c pause", "b pause", "a pause"), calls);

            calls.clear();
            first.resume();
            first.pause();
            // One second into the new two second wait, a second activity resumes.
            ShadowLooper.idleMainLooper(1, SECONDS);
            Robolectric.buildActivity(Activity.class).setup();
            // Even three more seconds bring no pause, because an activity resumed inside the
            // window; the services were already resumed, so no second resume is logged.
            ShadowLooper.idleMainLooper(3, SECONDS);
            Controller.getInstance().onLowMemory();
            // Release runs in registration order (a, b, c), unlike pause and resume.
            assertEquals(Arrays.asList("c resume", "b resume", "a resume", "a release", "b release", "c release"), calls);
        } finally {
            field.set(ServiceStateManager.getInstance(), registered);
        }

        calls.clear();
        // A copy, so the appended services do not change the recorders list.
        field.set(manager, new ArrayList<>(recorders));
        manager.initialize(Controller.getInstance());
        assertEquals(Arrays.asList("a initialize", "b initialize", "c initialize"), calls);
        List<IService> initialised = (List<IService>) field.get(manager);
        // After the three recorders, initialize appends DebugService at index 3 and Model at index
        // 4; only the recorders log their initialize call.
        assertSame(DebugService.getInstance(), initialised.get(3));
        assertSame(Model.getInstance(), initialised.get(4));
    }

    /**
     * An inner (non-static) class, so every instance writes into the test's shared log.
     */
    private final class Recorder implements IService {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override public void initialize(@NonNull Context context) { calls.add(name + " initialize"); }
        @Override public void start() { calls.add(name + " start"); }
        @Override public void resume() { calls.add(name + " resume"); }
        @Override public void pause() { calls.add(name + " pause"); }
        @Override public void detach() { calls.add(name + " detach"); }
        @Override public void release() { calls.add(name + " release"); }
        /**
         * Left out of the log; the assertions only cover lifecycle calls.
         */
        @Override public void onDataChanged(boolean postExecute, @NonNull DataObject delta) { }
    }
}

/*
 * Opens the video player two ways, through a video_player link and by tapping a fabric's video on
 * its detail screen, and reads which URI the player prepared. playing waits for
 * VideoPlayerActivity, takes the Player from its PlayerView and returns the current media item's
 * URI, so each check compares the exact URL the player was given.
 */
package com.veldevan.shop.ui.activity;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.veldevan.shop.R;
import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Job 21: the video link and a tap on a fabric's video open the player, which prepares the video's URI. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerJobTest {

    @Test
    public void videoLinkAndVideoTapOpenPlayerPreparingTheVideo() throws Exception {
        AccountSteps.startApp();
        // The video is served by the mobile API stub, so its full URL is built from the stub's
        // base.
        String video = AppHarness.mobileApi.getBaseUrl() + "/videos/story.mp4";
        // The URL is encoded, so its own slashes and colon survive as one query value.
        AppHarness.launch("https://www.shop.example/video_player?uri=" + android.net.Uri.encode(video));
        assertEquals(video, playing());
        AppHarness.back();

        // the fabric's video on its detail screen, tapped
        AppHarness.launch("https://www.shop.example/wwmt_detail?product=prod1001&sku=prod1001-0001-4&product_color=prod1001_0001&product_wwmt=wwmt-nulu");
        // The view is waited for until it has a click listener, so the click below is not lost.
        AppHarness.waitFor("the fabric's video", () -> AppHarness.current.findViewById(R.id.image_wwmt_media) != null
                && AppHarness.current.findViewById(R.id.image_wwmt_media).hasOnClickListeners());
        AppHarness.current.findViewById(R.id.image_wwmt_media).performClick();
        assertEquals(AppHarness.mobileApi.getBaseUrl() + "/videos/nulu.mp4", playing());
    }

    private static String playing() throws Exception {
        VideoPlayerActivity activity = AppHarness.waitForActivity(VideoPlayerActivity.class);
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        // The URI of the item the player prepared, not of what the activity was launched with.
        return player.getCurrentMediaItem().playbackProperties.uri.toString();
    }
}

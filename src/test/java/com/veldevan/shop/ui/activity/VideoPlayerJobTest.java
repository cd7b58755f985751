package com.veldevan.shop.ui.activity;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.harness.AccountSteps;
import com.veldevan.shop.harness.AppHarness;
import com.veldevan.shop.util.CallingContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 21: the video route opens the player, which prepares the video's URI. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerJobTest {

    @Test
    public void videoRouteOpensPlayerPreparingTheVideo() throws Exception {
        AccountSteps.startApp();
        String video = AppHarness.mobileApi.getBaseUrl() + "/videos/story.mp4";
        Route route = new Route("/video_player?uri=" + android.net.Uri.encode(video),
                new CallingContext((BaseActivity) AppHarness.current), new HashMap<>());
        assertTrue(AccountSteps.open(route));

        VideoPlayerActivity activity = AppHarness.waitForActivity(VideoPlayerActivity.class);
        Player player = ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
        assertEquals(video, player.getCurrentMediaItem().playbackProperties.uri.toString());
    }
}

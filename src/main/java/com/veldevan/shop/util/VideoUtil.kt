package com.veldevan.shop.util

import android.content.Context
import android.content.Intent
import com.veldevan.shop.Controller
import com.veldevan.shop.ui.activity.VideoPlayerActivity

/**
 * Plays videos in the app's player.
 */
object VideoUtil {

    /**
     * Starts the video player on the URI, from the given context or else the application.
     */
    @JvmStatic
    fun launchVideoPlayer(context: Context?, uri: String) {
        val from = context ?: Controller.getInstance()
        val intent = VideoPlayerActivity.createIntent(from, uri)
        if (from !is android.app.Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        from.startActivity(intent)
    }
}

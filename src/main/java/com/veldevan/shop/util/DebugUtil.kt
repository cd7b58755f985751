package com.veldevan.shop.util

import com.veldevan.shop.Controller
import com.veldevan.shop.model.Model

object DebugUtil {
    /**
     * The restart always runs, so a null value restarts the app without saving any override.
     */
    private fun applyDebugOverride(value: String?) {
        if (value != null) {
            // Save the debug override in the model
            Model.getInstance().resetConfiguration(value, true)
        }

        // Restart the app.
        Controller.getInstance().restartToStartup(true)
    }

    @JvmStatic
    fun setDebugOverride(value: String?) {
        applyDebugOverride(value)
    }
}

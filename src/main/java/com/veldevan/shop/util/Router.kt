package com.veldevan.shop.util

import com.veldevan.kernel.Logger
import com.veldevan.shop.Controller

/**
 * Paths of the web app's pages, by key; each key names a string resource of the app
 * ("path_terms_of_use_app" gives "/terms-of-use").
 */
class Router private constructor() {

    /**
     * The path for the key, or "" when the app has no such string.
     */
    fun url(key: String): String {
        val controller = Controller.getInstance()
        val id = controller.resources.getIdentifier(key, "string", controller.packageName)
        if (id == 0) {
            Logger.e(TAG, "No path for $key")
            return ""
        }
        return controller.getString(id)
    }

    companion object {
        private const val TAG = "Router"
        private val instance = Router()

        @JvmStatic
        fun getInstance(): Router = instance
    }
}

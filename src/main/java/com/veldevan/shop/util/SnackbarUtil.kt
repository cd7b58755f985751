/*
 * Builds long-duration snackbars from a string resource or from text, and colors them by mode.
 * Every builder funnels into createStyledSnackbar, which takes the background and text colors from
 * the app's resources. None of them shows the snackbar, so callers must call show() on the result.
 */
package com.veldevan.shop.util

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar
import com.veldevan.shop.Controller
import com.veldevan.shop.R

class SnackbarUtil {

    companion object {
        /** The companion, as Java callers name it. */
        @JvmField
        val INSTANCE = this

        /** The names the fragments use for the builders below. */
        fun make(view: View?, @StringRes resourceId: Int): Snackbar = createSnackbarFromResource(view, resourceId)

        fun makeWithResource(view: View?, @StringRes resourceId: Int): Snackbar = createSnackbarFromResource(view, resourceId)

        fun makeWithText(view: View?, msg: String?): Snackbar = createSnackbar(view, msg)

        fun createSnackbarFromResource(view: View?, @StringRes resourceId: Int): Snackbar {
            // Resolves the resource to text through the application Controller, then takes the
            // same path as plain text.
            return createSnackbar(view, Controller.instance.getString(resourceId))
        }

        fun createSnackbar(view: View?, msg: String?): Snackbar {
            // A null view or message throws NullPointerException here, and every plain builder
            // gets the DEFAULT colors.
            return createStyledSnackbar(view!!, msg!!, SnackbarMode.DEFAULT)
        }

        fun createStyledSnackbar(view: View, message: String, mode: SnackbarMode?): Snackbar {
            val resources = Controller.instance.resources

            // A null mode takes the else branch and gets the same black-on-bone colors as DEFAULT;
            // only ERROR changes them.
            val (backgroundColor, textColor) = when (mode) {
                SnackbarMode.ERROR -> Pair(
                    resources.getColor(R.color.system_error, null),
                    resources.getColor(R.color.white_pure, null)
                )
                SnackbarMode.DEFAULT -> Pair(
                    resources.getColor(R.color.black, null),
                    resources.getColor(R.color.white_bone, null)
                )
                else -> Pair(
                    resources.getColor(R.color.black, null),
                    resources.getColor(R.color.white_bone, null)
                )
            }

            // Create snackbar
            val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
            // Style snackbar
            val snackbarView = snackbar.view
            snackbarView.setBackgroundColor(backgroundColor)
            // The message's TextView is found through the Material library's own snackbar_text id
            // so that its color can be set.
            val textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text) as TextView
            textView.setTextColor(textColor)

            return snackbar
        }
    }

    enum class SnackbarMode {
        DEFAULT, ERROR
    }
}

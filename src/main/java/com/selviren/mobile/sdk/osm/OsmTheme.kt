package com.selviren.mobile.sdk.osm

import android.content.Context
import android.graphics.Typeface

import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat

import com.selviren.mobile.R

/**
 * Color and font resources used for theming OSM components.
 */

internal enum class OsmTheme(
    @ColorRes val foregroundColorRes: Int,
    @ColorRes val backgroundColorRes: Int
) {
    /**
     * Foreground and background swap between cases, so LIGHT draws osm_dark content on an
     * osm_light background and DARK the reverse.
     */
    LIGHT(R.color.osm_dark, R.color.osm_light),
    DARK(R.color.osm_light, R.color.osm_dark);

    /**
     * Retrieves the Integer color representation associated with the given context.
     * @param context The context to look up the color's value.
     * @returns The Int value associated with the respective color of this enum case.
     */
    fun getBackgroundColor(context: Context): Int =
        context.resources.getColor(backgroundColorRes)

    /**
     * Resolves against the given context's resources, so the value follows that context's
     * configuration, e.g. night mode, if the color resource has qualified variants.
     */
    fun getForegroundColor(context: Context): Int =
        context.resources.getColor(foregroundColorRes)

    /**
     * Load the primary typeface for the theme.
     * @param context The context to use to load the typeface.
     * @return The typeface to use as the primary typeface.
     */
    fun loadPrimaryTypeface(context: Context): Typeface? = ResourcesCompat.getFont(context, R.font.osm_primary)

    /**
     * Load the secondary typeface for the theme.
     * @param context The context to use to load the typeface.
     * @return The typeface to use as the secondary typeface.
     */
    fun loadSecondaryTypeface(context: Context): Typeface? = ResourcesCompat.getFont(context, R.font.osm_secondary)


    companion object
}

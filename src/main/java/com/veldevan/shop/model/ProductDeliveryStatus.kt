/*
 * Maps raw delivery status strings to enum constants and groups them into fewer display
 * categories, each with a sort position and a localized label. fromAtgValue parses an incoming
 * string regardless of case. The result's displayName supplies the label and the ordering.
 */
package com.veldevan.shop.model

import app.gateway.TextUtils2
import com.veldevan.shop.R

enum class ProductDeliveryStatus(val atgValue: String, val displayName: DisplayName) {
    Cancelled("cancelled", DisplayName.Cancelled),
    Created("created", DisplayName.Processing),
    Initial("initial", DisplayName.Processing),
    Invoiced("invoiced", DisplayName.Processing),
    NA("na", DisplayName.Processing),
    NotYetProcessed("not yet processed", DisplayName.Processing),
    NotShipped("not shipped", DisplayName.Processing),
    PickedUp("picked up", DisplayName.PickedUp),
    Processing("processing", DisplayName.Processing),
    Ready("ready", DisplayName.Ready),
    Released("released", DisplayName.Processing),
    Scheduled("scheduled", DisplayName.Processing),
    Shipped("shipped", DisplayName.Shipped),
    ShortPick("short-pick", DisplayName.ShortPick),
    /**
     * Differs from NotShipped only by the underscore, so both spellings are recognized and both
     * show as Processing.
     */
    SfccNotShipped("not_shipped", DisplayName.Processing);

    enum class DisplayName {
        Ready,
        ShortPick,
        PickedUp,
        Shipped,
        Processing,
        Cancelled;

        /**
         * Explicit positions keep Ready first and Cancelled last even if the constants are
         * reordered. For example, sorting Shipped (3) and Ready (0) puts Ready first.
         */
        val sortOrder: Int
            get() = when (this) {
                Ready -> 0
                ShortPick -> 1
                PickedUp -> 2
                Shipped -> 3
                Processing -> 4
                Cancelled -> 5
            }

        /**
         * Each group resolves its string resource through TextUtils2.getCheckedString, on every
         * access and without caching.
         */
        val label: String
            get() = when (this) {
                Ready -> TextUtils2.getCheckedString(
                    R.string.product_delivery_status_ready,
                    "getInstance().getString(R.string.product_delivery_status_ready)"
                )
                ShortPick -> TextUtils2.getCheckedString(
                    R.string.product_delivery_status_partial,
                    "getInstance().getString(R.string.product_delivery_status_partial)"
                )
                PickedUp -> TextUtils2.getCheckedString(
                    R.string.product_delivery_status_picked_up,
                    "getInstance().getString(R.string.product_delivery_status_picked_up)"
                )
                Shipped -> TextUtils2.getCheckedString(
                    R.string.product_delivery_status_shipped,
                    "getInstance().getString(R.string.product_delivery_status_shipped)"
                )
                Processing -> TextUtils2.getCheckedString(
                    R.string.product_delivery_status_processing,
                    "getInstance().getString(R.string.product_delivery_status_processing)"
                )
                Cancelled -> TextUtils2.getCheckedString(
                    R.string.product_delivery_status_cancelled,
                    "getInstance().getString(R.string.product_delivery_status_cancelled)"
                )
            }
    }

    companion object {
        fun fromAtgValue(value: String?) : ProductDeliveryStatus? {
            // lowercase() uses the invariant locale, so "Not Shipped" becomes "not shipped" and
            // matches NotShipped. A null input returns null at once.
            val lowercase = value?.lowercase() ?: return null
            values().forEach { status ->
                if (lowercase == status.atgValue) {
                    return status
                }
            }
            // Reached when no constant matched, for example "SHIP", so callers get null rather
            // than an exception.
            return null
        }
    }
}

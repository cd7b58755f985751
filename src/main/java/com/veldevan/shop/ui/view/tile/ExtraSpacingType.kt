/*
 * Enumerates the extra-spacing options NONE, TOP and BOTTOM.
 */
package com.veldevan.shop.ui.view.tile

enum class ExtraSpacingType {
    NONE, TOP, BOTTOM
}

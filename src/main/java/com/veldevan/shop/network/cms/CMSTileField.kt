/*
 * Lists the vertical positions a CMS tile can take, each with its lowercase string value.
 */
package com.veldevan.shop.network.cms

class CMSTileField {
    enum class VerticalPosition(val value: String) {
        Default("default"),
        Header("header"),
        Footer("footer")
    }

    companion object
}

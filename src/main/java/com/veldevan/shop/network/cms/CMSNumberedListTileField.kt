/*
 * Declares a class that has only an empty companion object and no other members.
 */
package com.veldevan.shop.network.cms

class CMSNumberedListTileField {
    companion object
}

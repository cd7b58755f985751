/*
 * An empty class whose only member is an unnamed, empty companion object.
 */
package com.veldevan.shop.network.cms

class CMSTitledCollectionListTileField {
    companion object
}

/*
 * Declares a private map from Entry to tile lists, plus a sealed expiration policy with two
 * subclasses.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile

class TileSelectionCache {

    private val caches = HashMap<Entry, List<ITile>>()

    class Entry {

        sealed class CacheExpirationPolicy {

        }

        class DayOfYear: CacheExpirationPolicy()
        class ExpirationDate: CacheExpirationPolicy()

    }



}

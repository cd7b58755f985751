/*
 * Tracks the store the guest has selected: the chosen uid lives in Prefs, and the nearest matching
 * active store is the fallback when none is saved. storeId resolves that uid, while bopisStore and
 * setSelectedStore turn uids into Store objects through the context bearer that onDataChanged
 * supplies, so lookups made before the first context change use a null bearer. Changing the
 * selection refreshes the model, notifies SelectedStoreStatus listeners and reports the store
 * number to analytics. start subscribes to location and DB status events, and each location change
 * refreshes the model.
 */
package com.veldevan.shop.service

import android.content.Context
import android.location.Location
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DBStatus
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectSort
import com.veldevan.shop.model.Model
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.SelectedStoreStatus
import com.veldevan.shop.model.StaticDB
import com.veldevan.shop.model.Store
import com.veldevan.shop.model.findByUid

/*
 * Manages the currently selected store.
 */

class SelectedStoreService internal constructor() : IService, LocationService.LocationServiceListener, DBStatus.DBStatusListener {
    /**
     * Set only by onDataChanged when the context changed; every Store built in this class wraps
     * it.
     */
    private var contextBearer: DataObject? = null

    /**
     * Null whenever BOPIS is off in Config; otherwise the model is refreshed first, and the result
     * is null when storeId resolves to nothing or no store matches it.
     */
    val bopisStore: Store?
        get() {
            if (!Config.instance.isBopisEnabled) {
                return null
            }
            refreshModel()

            return Store(contextBearer)
                    .findByUid(storeId)
        }

    // Public State

    val storeId: String?
        get() {
            var uid: String? = null
            // A saved guest choice always wins, and the nearest-store query runs only when it is
            // null; for example, a saved uid "42" is returned as is, without any location check.
            val storeUid = Prefs.getInstance().guestSelectedStoreUid
            if (storeUid == null) {
                val store = Store(contextBearer)

                // Only active stores flagged youthOnly at journey step 1 qualify, and sorting by
                // ascending distance puts the nearest one first.
                val filter = DataObjectFilter()
                filter.isYouthOnly = true
                filter.journeyStep = 1
                filter.storeStatus = Store.StoreStatus.Active
                val sort = DataObjectSort(DataObjectSort.SortName.Distance, DataObjectSort.SortDirection.ASCENDING)

                // Without location permission no nearest store is looked up
                val nearest = if (!LocationService.getInstance().hasLocationPermission()) {
                    null
                } else {
                    // firstOrNull yields null on an empty result, so storeId is null when no store
                    // qualifies.
                    store.queryList<Store>(filter, sort).firstOrNull()
                }

                uid = nearest?.uid

            } else {
                uid = storeUid
            }

            return uid
        }

    fun setSelectedStore(selectedStore: Store?) {
        // The current store is looked up from the saved uid; when it equals the new one (both null
        // included), nothing is written, refreshed or notified.
        val currentStore = Store(contextBearer)
                .findByUid(Prefs.getInstance().guestSelectedStoreUid)
        if (selectedStore == currentStore) {
            return
        }

        // Saving null clears the choice, so storeId falls back to the nearest-store lookup.
        Prefs.getInstance().guestSelectedStoreUid = selectedStore?.uid
        refreshModel()

        // Listeners are notified only after Prefs and the model hold the new store.
        SelectedStoreStatus.notifyStore(SelectedStoreStatus(
                selectedStore)
        )

        // Generate analytics
        val storeId = selectedStore?.uid
        // Analytics hears only about a non-null store; clearing the selection sends nothing.
        if (storeId != null) {
            AnalyticsService.instance.setStoreNumber(storeId)
        }
    }

    private fun refreshModel() {
        Model.getInstance().refreshForSelectedStore(false)
    }

    companion object {
        /** The shared service, as Kotlin callers name it. */
        @get:JvmName("instance")
        val instance: SelectedStoreService
            get() = getInstance()

        @JvmStatic
        fun getInstance(): SelectedStoreService {
            // Until ServiceStateManager.initialize assigns selectedStoreService, each call logs an
            // error and returns a new instance that is not registered and has no context bearer.
            if (selectedStoreService == null) {
                Logger.e(selectedStoreServiceTag, "Tried to getInstance() prior to initiate")
                return SelectedStoreService()
            }
            return selectedStoreService as SelectedStoreService
        }
    }

    // IService

    override fun initialize(context: Context) {}
    override fun resume() {}
    /**
     * Listeners are added here rather than in initialize, so location and DB status callbacks
     * reach this service only after start.
     */
    override fun start() {
        LocationService.addListener(this)

        DBStatus.addListener(this)
    }

    override fun detach() {}
    override fun release() {}
    override fun pause() {}

    // LocationServiceListener

    override fun onLocationChanged(location: Location) {
        refreshModel()
    }

    // IService

    override fun onDataChanged(contextChanged: Boolean, contextBearer: DataObject) {
        // Calls with contextChanged false keep the previous bearer.
        if (contextChanged) {
            this.contextBearer = contextBearer
        }
    }

    // DBStatus.DBStatusListener

    override fun onStatusChanged(dbStatus: DBStatus) {
        // Nothing is done for store database updates
        if (dbStatus.type != StaticDB.StaticDBType.STORE) {
            return
        }
    }
}

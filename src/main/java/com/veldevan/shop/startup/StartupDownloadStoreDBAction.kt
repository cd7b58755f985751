/*
 * Runs the store-database step of startup. If a store database already exists, it refreshes data
 * for the selected store. If not, it subscribes to database status events and starts loading the
 * database. In both branches runAction calls succeed() right away, and onStatusChanged may later
 * call fail or succeed again once the store load finishes. Download progress goes to an optional
 * display, which is held only weakly.
 */
package com.veldevan.shop.startup

import com.veldevan.shop.Route
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DBStatus
import com.veldevan.shop.model.Model
import com.veldevan.shop.model.StaticDB
import com.veldevan.shop.ui.activity.StartupActivity
import com.veldevan.shop.util.CallingContext
import java.lang.ref.WeakReference

class StartupDownloadStoreDBAction(activity: StartupActivity, progressDisplay: StartupAction.IProgressDisplay?) : StartupAction(activity, Route("/startup_download_store_db", CallingContext(activity)), false), DBStatus.DBStatusListener {
    /**
     * The display may be gone when an event arrives; get() then returns null and the ?. call skips
     * the update.
     */
    private val progressDisplayRef: WeakReference<StartupAction.IProgressDisplay?>
    override fun canRun(): Boolean {
        return true
    }

    override fun runAction() {
        if (Model.getInstance().hasStoreDb()) {
            Model.getInstance().refreshForSelectedStore(false)
            succeed()
        } else {
            // The listener is registered before the load starts, so status events raised by the
            // load reach this action.
            DBStatus.addListener(this)
            Model.getInstance().loadStoreDb()
            succeed()
        }
    }

    override fun onStatusChanged(dbStatus: DBStatus) {
        // Events for other database types are ignored.
        if (dbStatus.type === StaticDB.StaticDBType.STORE) {
            when (dbStatus.statusType) {
                DBStatus.StatusType.UPDATE_FINISHED -> {
                    // A finished load either carries an error or counts as success
                    val error = dbStatus.error
                    if (error != null) fail(error) else succeed()
                }
                DBStatus.StatusType.DOWNLOAD_PROGRESS -> if (Config.UI_SHOW_PROGRESS_ON_STARTUP) {
                    progressDisplayRef.get()?.updateProgress(dbStatus.progress)
                }
                else -> {}
            }
        }
    }

    init {
        progressDisplayRef = WeakReference(progressDisplay)
    }
}

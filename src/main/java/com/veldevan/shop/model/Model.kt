package com.veldevan.shop.model

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.veldevan.kernel.AppError
import com.veldevan.kernel.FileUtil
import com.veldevan.kernel.HttpUtil
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.shop.Controller
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.Authority
import com.veldevan.shop.network.LoginStatus
import com.veldevan.shop.network.Network
import com.veldevan.shop.network.NetworkStatus
import com.veldevan.shop.network.mobileapi.action.StaticDBUpdateAction
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.service.DebugService
import com.veldevan.shop.service.IService
import com.veldevan.shop.service.SelectedStoreService
import com.veldevan.shop.service.ServiceStateManager
import com.veldevan.shop.util.ApplicationUtil
import com.veldevan.shop.util.DispatchGroup
import java.io.File
import java.net.CookieHandler
import java.net.CookieManager

private val tag: String = Model::class.java.simpleName

/**
 * This is the main entry point into the data model.
 */
class Model: IService, NetworkStatus.Listener {

    // The currently opened databases
    var context: ModelContext? = null
        private set

    // DB updates that need to be performed when the network comes online
    private val pendingTypes = HashSet<StaticDB.StaticDBType>()

    /**
     * Schedule for these databases to be updated as soon as some network is available
     */
    fun markPendingDb(dbType: StaticDB.StaticDBType)
    {
        // Marking the same type twice keeps a single entry.
        pendingTypes.add(dbType)
    }

    /**
     * Opens the app, region, store and local databases and publishes the new context.
     */
    @SuppressWarnings("ComplexMethod", "LongMethod")
    private fun openDatabases(region: String?, store: String?, reloadApp: Boolean, updateStatic: Boolean)
    {
        var localDB: LocalDB?
        var regionDB: StaticDB?
        var storeDB: StaticDB?
        Prefs.getInstance().setScopedDomain(region)
        // The app database is kept across calls and reopened only when reloadApp is set or none is
        // open yet.
        var appDB: SqliteDB? = this.context?.appDB
        if (appDB == null || reloadApp)
        {
            appDB?.close()
            val appPath: String? = StaticDB.getCurrentDbPath(StaticDBInfo(StaticDB.StaticDBType.APP, ""))
            if (appPath != null && File(appPath).exists())
            {
                val dbFile = File(appPath)
                appDB = StaticDB(StaticDB.StaticDBType.APP.dbName, dbFile, null)
                appDB.open()
            }
        }

        // Region and store databases are always closed here and opened again below, even when
        // region and store are unchanged.
        this.context?.regionDB?.close()
        this.context?.storeDB?.close()
        this.context?.localDB?.reopen()

        if (region != null)
        {
            val regionPath: String? = StaticDB.getCurrentDbPath(StaticDBInfo(StaticDB.StaticDBType.REGION, region))
            regionDB = if(regionPath != null && File(regionPath).exists())
            {
                val dbFile = File(regionPath)
                StaticDB(StaticDB.StaticDBType.REGION.dbName, dbFile, null).also { it.open() }

            }
            else null

            // The LocalDB is built with the context from before this call, because this.context is
            // only replaced further down.
            localDB = LocalDB(region, DataObject(this.context, "", DataObjectSource.Static))
            localDB.open()
        }
        else
        {
            regionDB = null
            localDB = null
        }

        if (store != null)
        {
            val storePath: String? = StaticDB.getCurrentDbPath(StaticDBInfo(StaticDB.StaticDBType.STORE, store))
            storeDB = if(storePath != null && File(storePath).exists())
            {
                val dbFile = File(storePath)
                // The store database name carries the store id. For example, store "123" gives
                // "store_123".
                StaticDB("store_%s".format(store), dbFile, null).also { it.open() }
            }
            else null
        }
        else
        {
            storeDB = null
        }

        this.context = ModelContext(region, store, appDB, regionDB, storeDB, localDB)
        Config.instance.setModelContext(this.context)

        // "NULL" appears in the log line when a database did not open.
        var regionPassphrase: String? = "NULL"
        if (regionDB != null)
        {
            regionPassphrase = regionDB.passphrase
        }
        var storePassphrase: String? = "NULL"
        if (storeDB != null)
        {
            storePassphrase = storeDB.passphrase
        }

        var model: String? = "NULL"
        if (appDB != null)
        {
            model = appDB.passphrase
        }
        Logger.i(this, "Opened App DB ${model}, Region DB: $region $regionPassphrase, Store DB: $store $storePassphrase")
        val dataObject = DataObject(this.context, "", DataObjectSource.Static)
        ApplicationUtil.applyLocale(Controller.getInstance())
        ServiceStateManager.instance.onDataChanged(true, dataObject)

        if (updateStatic) {
            checkStaticDbUpdate(arrayOf(StaticDB.StaticDBType.APP, StaticDB.StaticDBType.REGION, StaticDB.StaticDBType.STORE), false)
        }

        // Report the most specific status, even though APP or STORE may have loaded first
        ModelContextStatus.notifyStatus(ModelContextStatus.StatusType.REGION_LOADED)

    }

    /**
     * Basic API to update a static DB.
     */
    private fun updateStaticDb(type : StaticDB.StaticDBType) : Boolean {
        // Returns false when nothing was queued, such as when there is no selected region or
        // store.
        return checkStaticDbUpdate(arrayOf(type), false)
    }

    /**
     * Begin updating multiple types of DBs
     */
    @SuppressWarnings("ComplexMethod", "NestedBlockDepth")
    private fun checkStaticDbUpdate(types: Array<StaticDB.StaticDBType>, force: Boolean): Boolean
    {
        val dbsToFetch = mutableListOf<StaticDBInfo>()

        // Build a list of the DBs to fetch
        var name: String? = ""
        for (type in types) {
            when (type) {
                StaticDB.StaticDBType.APP -> {
                }

                StaticDB.StaticDBType.REGION -> {
                    name = Prefs.getInstance().getSelectedRegionUid()
                    // Returning here comes before any action is created, so no type in this call
                    // is fetched, including types listed earlier.
                    if (TextUtils.isEmpty(name)) {
                        return false
                    }
                }

                StaticDB.StaticDBType.STORE -> {
                    if (!Config.instance.isBopisPurchaseEnabled()) {
                        return false
                    }
                    name = SelectedStoreService.instance.storeId
                    if (TextUtils.isEmpty(name)) {
                        Logger.d(this, "No Selected Store is available - are Location Services Off?")
                        return false
                    }
                }
            }
            // APP does not set a name of its own. It keeps whatever name the previous entry in the
            // loop left.
            dbsToFetch.add(StaticDBInfo(type, name!!))
        }

        val modelInstance = this
        val statuses = mutableListOf<AuthActionStatus>()
        val actions = mutableListOf<StaticDBUpdateAction>()
        // The completion is posted to the main looper, so onStaticDbUpdateComplete runs on the
        // main thread once every action has reported.
        val dispatchGroup = DispatchGroup(Handler(Looper.getMainLooper())) { onStaticDbUpdateComplete(modelInstance, statuses) }
        for (dbInfo in dbsToFetch)
        {
            val dataObject = DataObject(modelInstance.context, "", DataObjectSource.Static)
            val action = StaticDBUpdateAction(dbInfo,
                StaticDB.readLatestVersion(dbInfo),
                Prefs.getInstance().getPublishedRevision(dbInfo),
                force, dataObject,
                AuthAction.Callback { action, isSuccess, error ->
                    onUpdateActionResult(statuses, dispatchGroup, action, isSuccess, error)
                })
            actions.add(action)
        }

        if (actions.isEmpty())
        {
            // If there is no DB to wait for, return
            return false
        }

        // The group is entered once per action before any action is requeued, so a callback that
        // returns early cannot bring the count to zero while other actions are still unregistered.
        val thread = object : Thread()
        {
            override fun run()
            {
                // Tell the DispatchGroup how many callbacks to wait for
                for (action in actions)
                {
                    dispatchGroup.enter()
                }

                for (action in actions)
                {
                    action.requeue()
                }
                // This fires the completion if every action has already left the group by this
                // point. Otherwise the last leave() fires it.
                dispatchGroup.notifyIfIdle()
            }
        }
        thread.start()

        // True means the updates were started, not that they finished.
        return true
    }

    /**
     * Reopens the databases that were updated and reports the result of every update.
     */
    @SuppressWarnings("ComplexMethod", "LongMethod")
    private fun onStaticDbUpdateComplete(model: Model, statuses: MutableList<AuthActionStatus>) {
        // Update the context to stay current with app or region updates
        var region : String? = null
        var store : String? = null
        var presentApp = false

        val updateTypes = HashMap<StaticDB.StaticDBType, Boolean>()

        for (authStatus in statuses)
        {
            val action = authStatus.action

            // All DB Types
            if (action is StaticDBUpdateAction)
            {
                val dbInfo = action.dbInfo
                val ctx = model.context
                var isLoaded = false

                // If this dbInfo is for the current context and we have a valid response, then use it
                if (authStatus.isSuccess && (ctx != null) && (action.revision != Prefs.getInstance().getPublishedRevision(dbInfo)))
                {
                    when (dbInfo.type) {
                        StaticDB.StaticDBType.APP -> {
                            presentApp = true
                            isLoaded = true
                        }

                        StaticDB.StaticDBType.REGION -> {
                            // A region result is accepted if it matches the open region, if no
                            // region is open, or if it matches the region now selected.
                            if (dbInfo.name == ctx.regionUid || ctx.regionUid == null || dbInfo.name == Prefs.getInstance().getSelectedRegionUid()) {
                                region = dbInfo.name
                                isLoaded = true
                            }
                        }

                        StaticDB.StaticDBType.STORE -> {
                            if (dbInfo.name == ctx.storeUid || ctx.storeUid == null || dbInfo.name == SelectedStoreService.instance.storeId) {
                                store = dbInfo.name
                                isLoaded = true
                            }
                        }
                    }
                    // Older revisions on disk are removed in the background only after a new
                    // revision has been accepted.
                    StaticDB.deleteStaleRevisionsAsync(dbInfo, action.revision)
                }

                // If several statuses share a type, the last one processed decides that type's
                // entry.
                updateTypes[dbInfo.type] = isLoaded

                // No longer pending once updated
                if (authStatus.isSuccess)
                {
                    // Failed types stay in pendingTypes, so they are retried on the next network
                    // connect.
                    model.pendingTypes.remove(dbInfo.type)
                }
            }
            else
            {
                // Returning here skips both the reopen and every DBStatus.finishUpdate call for
                // this batch.
                AppError("Expected StaticDBUpdateAction action type", "wrong_type")
                return
            }
        }

        // This reads the previous flag value before the flag is set to true. If no database
        // loaded, a context is flowed only when the flag was false before this point.
        val needsLoad = Authority.debug
        Authority.debug = true

        if (updateTypes.containsValue(true))
        {
            // Reopen the databases with the updated ones
            model.openDatabases(region ?: Prefs.getInstance().getSelectedRegionUid(), store
                    ?: SelectedStoreService.instance.storeId, presentApp, false)
        }
        else if (!needsLoad)
        {
            // Always flow a current context
            ServiceStateManager.instance.onDataChanged(true, DataObject(model.context, "", DataObjectSource.Static))
        }

        for (authStatus in statuses)
        {
            val action = authStatus.action
            if (action is StaticDBUpdateAction)
            {
                // A type absent from the map is reported to DBStatus as not updated.
                val updateAttempted = updateTypes[action.dbInfo.type]
                val isUpdated = updateAttempted ?: false
                DBStatus.finishUpdate(action.dbInfo.type, authStatus.error, isUpdated)
            } else {
                AppError("Expected StaticDBUpdateAction action type", "wrong_type")
                return
            }
        }
    }

    /**
     * Records the result of one update action and leaves the dispatch group.
     */
    @SuppressWarnings("RawTypeWithTypeParameter")
    private fun onUpdateActionResult(statuses: MutableList<AuthActionStatus>, dispatchGroup: DispatchGroup, action: AuthAction, isSuccess: Boolean, error: AppError?) {
        statuses.add(AuthActionStatus(action, isSuccess, error))
        dispatchGroup.leave()
    }

    /**
     * Update LoginStatus and notify listeners for login changes. If the user
     * has logged out, reinitialize the local DB.
     */
    fun updateLoginState(isLoggedIn: Boolean, autoLoginFailed: Boolean) {
        // This always runs on the main thread. Calls from other threads are reposted and then
        // return.
        if (Looper.getMainLooper().thread != Thread.currentThread()) {
            Handler(Looper.getMainLooper()).post { updateLoginState(isLoggedIn, autoLoginFailed) }
            return
        }

        if (!isLoggedIn) {
            val localDB: LocalDB? = context?.localDB
            val region: String? = context?.regionUid
            if ((localDB != null) && (region != null)) {
                val store = SelectedStoreService.instance.storeId

                // Keep the current region and databases
                context = ModelContext(region,
                        store,
                        context?.appDB,
                        context?.regionDB,
                        context?.storeDB, localDB)
                localDB.deleteDatabase()
                localDB.reopen()

                // Reopen the databases and check the static DBs for updates
                openDatabases(region, store, false, true)
                ModelContextStatus.notifyStatus(ModelContextStatus.StatusType.LOGOUT_MODEL_CONTEXT_CHANGE)
            }
       }
        LoginStatus.notifyLoginStatus(isLoggedIn, autoLoginFailed)
    }

    /**
     * Load region DB if it has changed. Causes listeners to be updated with the new region data.
     */
    fun refreshIfRegionChanged() {
        val region: String? = Prefs.getInstance().getSelectedRegionUid()
        val currentRegion: String? = context?.regionUid
        // A null selected region never triggers a reload.
        if (region != null && region != currentRegion) {
            AnalyticsService.instance.setAppRegion(region)
            openDatabases(region, SelectedStoreService.instance.storeId, false, true)
        }
    }

    /**
     * Load the store DB for the selected store. Causes listeners to be updated.
     */
    fun refreshForSelectedStore(storeChanged: Boolean) {
        // Nothing happens before the first open, or while no store is selected. The same store
        // reloads only when storeChanged is true.
        context ?: return
        val stateStoreId = SelectedStoreService.instance.storeId
        stateStoreId ?: return
        if ((stateStoreId == context?.storeUid) && !storeChanged) {
            return
        }
        openDatabases(Prefs.getInstance().getSelectedRegionUid(), stateStoreId, false, true)
    }

    /**
     * Clears credentials, cookies and caches when switching to another configuration.
     */
    @SuppressWarnings("NestedBlockDepth")
    fun resetConfiguration(configuration: String, updateState: Boolean) {

        // return if same configuration key
        if (Config.instance.getDefaultedConfigurationKey() == configuration &&
            !updateState) {
            return
        }

        // Clear the credentials of every region
        val appDBPath = StaticDB.getCurrentDbPath(StaticDBInfo(StaticDB.StaticDBType.APP, ""))
        if (appDBPath != null) {
            val appDbFile = File(appDBPath)
            if (appDbFile.exists()) {
                // The app database file is opened directly from disk, so credentials are cleared
                // even when no context is open.
                val appDb = StaticDB(StaticDB.StaticDBType.APP.dbName, appDbFile, null)
                appDb.open()
                val regionCursor = appDb.rawQuery("SELECT uid FROM region")
                while (regionCursor.next()) {
                    val regionUid = regionCursor.getString(0)
                    // Region rows with a null uid are skipped.
                    if (regionUid != null) {
                        Network.instance.resetCredentials(regionUid)
                    }
                }
                regionCursor.close()
                appDb.close()
            }
        }
        // clear all cookies
        HttpUtil.ensureCookieManager()
        // The cast throws ClassCastException if the default handler is not a CookieManager.
        val cookieManager = CookieHandler.getDefault() as CookieManager
        cookieManager.cookieStore.removeAll()

        // clear out any in memory caches
        val currentContext = context
        if (currentContext != null) {
            currentContext.close()
            currentContext.clearCaches()
        }

        // delete any disk caches in FileUtil storage
        try {
            val localCachePath = FileUtil.getCacheFile("local")
            FileUtil.deleteContents(File(localCachePath ?: ""))
        } catch (error: Exception) {
            Logger.e("LocalDB", "", error)
        }
        StaticDB.clearCache()

        Prefs.getInstance().applyDebugSettings(true)
        Prefs.getInstance().setPreviousConfigurationKey(configuration)

        if (updateState) {
            Prefs.getInstance().setDebugSelectedConfigurationKey(configuration)
        }
        ServiceStateManager.instance.detach()
    }

    /**
     * Application lifecycle management for getting to show time
     */
    override fun initialize(context: Context) {
        val previousConfiguration = Config.instance.defaultedPreviousConfigurationKey()
        val configuration = Config.instance.getDefaultedConfigurationKey()
        // With debug enabled, a changed configuration keeps the previous configuration's data.
        if (previousConfiguration != configuration && !DebugService.isDebugEnabled()) {
            resetConfiguration(configuration, false)
        }
    }

    /**
     * Selects another region. Returns false if the region is null or already selected.
     */
    fun selectRegion(region: String?): Boolean {
        if (region != null && region != Prefs.getInstance().getSelectedRegionUid()) {
            ServiceStateManager.instance.onDataChanged(false, DataObject(context, "", DataObjectSource.Static))
            Prefs.getInstance().setSelectedRegionUid(region)
            AnalyticsService.instance.setAppRegion(region)
            return true
        }
        return false
    }

    override fun start() {
        NetworkStatus.addListener(this)
        openDatabases(Prefs.getInstance().getSelectedRegionUid(), SelectedStoreService.instance.storeId, false, true)
    }

    override fun pause() {}

    override fun resume() {
        context?.clearCaches()
    }

    override fun detach() {}

    override fun release() {}

    override fun onDataChanged(changed: Boolean, contextBearer: DataObject) {}

    fun refresh() {
        updateStaticDb(StaticDB.StaticDBType.APP)
        // Refresh checks the app and region databases only. The store database is not refreshed
        // here.
        updateStaticDb(StaticDB.StaticDBType.REGION) }

    // Singleton
    companion object {
        private var sInstance: Model? = null

        @JvmStatic
        fun setInstance(model: Model?) {
            sInstance = model
        }

        @JvmStatic
        fun getInstance(): Model {
            // Each call before setInstance returns a new Model that is not stored, so its state is
            // not shared with later calls.
            if (null == sInstance) {
                Logger.e(tag, "Tried to getInstance() prior to initiate")
                return Model()
            }
            return sInstance!!
        }

        @JvmStatic
        fun getSharedInstance(): Model = getInstance()

        @JvmStatic
        fun getInstance3(): Model = getInstance()

        val instance: Model
            @JvmName("instance") get() = getInstance()

        /**
         * The app's name in the static data (region_app_version.app_uid): the app database's
         * name, "app", or "unit_test_app" under unit tests.
         */
        val appName: String
            get() = StaticDBInfo(StaticDB.StaticDBType.APP, "").name
    }

    fun reloadRegionDb() {
        // force is passed as true, unlike the other load calls.
        checkStaticDbUpdate(arrayOf(StaticDB.StaticDBType.REGION), true)
    }

    fun loadAppDb() {
        updateStaticDb(StaticDB.StaticDBType.APP)
    }

    fun loadRegionDb() {
        updateStaticDb(StaticDB.StaticDBType.REGION)
    }

    fun loadStoreDb() {
        updateStaticDb(StaticDB.StaticDBType.STORE)
    }

    override fun onNetworkStatusChanged(networkStatus: NetworkStatus) {
        if (networkStatus.isConnected)
        {
            // NOTE: Copy the set before looping - updating the databases may add to the pendingTypes again
            val types = HashSet(pendingTypes)
            // The set is cleared before the updates start, so any type marked again during them is
            // kept for the next connect.
            pendingTypes.clear()
            for (type in types)
            {
                updateStaticDb(type)
            }
        }
    }

    fun getAppDbPath() : String? {
        return context?.appDB?.passphrase
    }

    fun getRegionDbPath() : String? {
        return context?.regionDB?.passphrase
    }

    fun getStoreDbPath() : String? {
        return context?.storeDB?.passphrase
    }

    fun hasAppDb() : Boolean {
        val appDb = StaticDB.getCurrentDbPath (StaticDBInfo(StaticDB.StaticDBType.APP, ""))
        return appDb!=null && File(appDb).exists()
    }

    fun hasRegionDb() : Boolean {
        val selectedRegionUid = Prefs.getInstance().getSelectedRegionUid()
        // With no selected region, this is false without checking any path.
        val regionDb = if (selectedRegionUid == null){ null }
        else { StaticDB.getCurrentDbPath (StaticDBInfo(StaticDB.StaticDBType.REGION, selectedRegionUid!!)) }
        return regionDb!=null && File(regionDb).exists()
    }

    fun hasStoreDb() : Boolean {
        val selectedStoreUid = SelectedStoreService.instance.storeId
        val storeDb = if (selectedStoreUid==null){ null }
        else { StaticDB.getCurrentDbPath (StaticDBInfo(StaticDB.StaticDBType.STORE, selectedStoreUid)) }

        return storeDb!=null && File(storeDb).exists()
    }
}

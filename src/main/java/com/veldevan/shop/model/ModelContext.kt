/*
 * Keeps the shop's SQLite databases, keyed by source and scope, together with in-memory caches of
 * data objects, their error lists, config entries, zone keys and product colors. Each cache has
 * its own fair single-permit semaphore that acts as a mutex. Data objects and errors are stored by
 * source, then by table name, then by uid, and each call locks only that source's semaphore.
 * clearCaches empties every cache but keeps the databases, while close closes and drops the
 * databases. Zone keys load lazily from the app and region databases on the first hasZone call
 * after construction or clearing.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Semaphore

/**
 * Log tag passed to every Logger call here except the one in hasZone.
 */
private val tag = ModelContext::class.java.simpleName

/**
 * ModelContext provides access to databases and common structures.
 */
class ModelContext(regionUid: String?, storeUid: String?, appDB: SqliteDB?, regionDB: SqliteDB?, storeDB: SqliteDB?,
                   localDB: LocalDB?) {

    /**
     * Two levels, source to scope to database; it is filled only by registerDatabase during
     * construction and emptied by close.
     */
    private val databases = HashMap<DataObjectSource, HashMap<DataObjectScope, SqliteDB>>()
    /**
     * Guards databases and localDB for close and getDatabase; like the other semaphores it has one
     * permit and is fair, so blocked threads get it in arrival order.
     */
    private val databaseLock = Semaphore(1, true)
    private val entryLock = Semaphore(1, true)
    private val zoneLock = Semaphore(1, true)
    private val colorLock = Semaphore(1, true)
    /**
     * Values may be null, so a key stored with a null entry reads back the same as a missing key.
     */
    private val configEntries = HashMap<String, Config.Entry?>()
    private val zoneKeys = HashSet<Config.Key>()
    /**
     * Outer key is a FilterContext's filter string, inner key is a product uid.
     */
    private val productColors = HashMap<String?, HashMap<String, List<ProductColor>>>()
    /**
     * Set once hasZone has loaded zoneKeys, and cleared by clearCaches so the next hasZone reloads
     * them.
     */
    private var zoneLoaded: Boolean = false
    /**
     * One lock per DataObjectSource, so caches for different sources can be used at the same time.
     */
    private val objectLocks = HashMap<DataObjectSource, Semaphore>()
    private val errorLocks = HashMap<DataObjectSource, Semaphore>()

    /**
     * Source, then table name, then uid, down to the cached object.
     */
    private val objectCache = HashMap<DataObjectSource, HashMap<String, HashMap<String, DataObject>>>()
    /**
     * Same three-level layout as objectCache, holding error lists instead of objects.
     */
    private val errorCache = HashMap<DataObjectSource, HashMap<String, HashMap<String, List<ErrorState>>>>()

    var regionUid: String? = null
        private set
    var storeUid: String? = null
        private set
    /**
     * Volatile so that close setting it to null is seen by other threads; getDatabase answers
     * Local requests from this field rather than from databases.
     */
    @Volatile var localDB: LocalDB?
        private set
    init {

        // Every enum value gets its lock and empty cache maps here, so later lookups with a
        // non-null source always find both.
        for (source in DataObjectSource.values()) {
            objectLocks[source] = Semaphore(1, true)
        }
        for (source in DataObjectSource.values()) {
            errorLocks[source] = Semaphore(1, true)
        }
        for (source in DataObjectSource.values()) {
            objectCache[source] = HashMap<String, HashMap<String, DataObject>>()
        }
        for (source in DataObjectSource.values()) {
            errorCache[source] = HashMap<String, HashMap<String, List<ErrorState>>>()
        }

        this.regionUid = regionUid
        this.storeUid = storeUid
        registerDatabase(appDB, DataObjectSource.Static, DataObjectScope.App)
        registerDatabase(regionDB, DataObjectSource.Static, DataObjectScope.Region)
        registerDatabase(storeDB, DataObjectSource.Static, DataObjectScope.Store)
        // The local database is also listed under Local and Region, though getDatabase reads Local
        // from the localDB field.
        registerDatabase(localDB?.db, DataObjectSource.Local, DataObjectScope.Region)
        this.localDB = localDB
    }

    /**
     * Null databases are skipped, so their source and scope stay absent; otherwise the database is
     * stored, and the scope map is created on the first call for that source.
     */
    private fun registerDatabase(db: SqliteDB?, source: DataObjectSource, scope: DataObjectScope) {
        if (db == null) {
            return
        }
        val map = this.databases[source]
        if (map != null) {
            map[scope] = db
            this.databases[source] = map
        } else {
            val newMap = HashMap<DataObjectScope, SqliteDB>()
            newMap[scope] = db
            this.databases[source] = newMap
        }
    }

    /**
     * Does nothing if either argument is null; if the wait is interrupted the error is logged and
     * the map keeps its contents.
     */
    private fun clearMap(map: MutableMap<*, *>?, semaphore: Semaphore?) {
        if (map != null && semaphore != null) {
            try {
                semaphore.acquire()
                map.clear()
                semaphore.release()
            } catch (e: InterruptedException) {
                Logger.e(tag, e.message)
            }
        }
    }

    /**
     * Each distinct config_uid is parsed into a Config.Key; strings for which fromKeyString
     * returns null are dropped. Keys from several calls are merged into one set.
     */
    private fun loadZoneKeys(db: SqliteDB?) {
        if (db == null) {
            return
        }
        val list = db.queryStrings("SELECT DISTINCT config_uid FROM config_zone")
        for (uid in list) {
            val key = Config.Key.fromKeyString(uid)
            if (key != null) {
                zoneKeys.add(key)
            }
        }
    }

    /**
     * A non-null list is stored for the product under the context's filter string; a null list
     * removes that product's entry. No bucket is created just to record a removal.
     */
    fun setProductColors(array: List<ProductColor>?, context: FilterContext, product: Product) {
        try {
            colorLock.acquire()
        } catch (e: InterruptedException) {
            Logger.e(tag, e.message)
            return
        }

        try {
            // For example, filter string "a" with no bucket and a list for product "p1" creates
            // {"a": {"p1": list}}; a later null list for "p1" leaves {"a": {}}.
            var cachedColors = productColors[context.getFilterString()]
            if (cachedColors == null) {
                if (array == null) {
                    return
                }
                cachedColors = HashMap<String, List<ProductColor>>()
                productColors[context.getFilterString()] = cachedColors
            }
            if (array != null) {
                cachedColors[product.uid] = array
            } else {
                cachedColors.remove(product.uid)
            }
        } finally {
            colorLock.release()
        }
    }

    /**
     * Close model context and any open database connections that it holds.
     */
    fun close() {
        // The local database is closed first, then every registered one, and databases is emptied,
        // so afterwards every database getter returns null. If the wait is interrupted nothing is
        // closed.
        try {
            this.databaseLock.acquire()
            if (this.localDB != null) {
                this.localDB!!.db?.close2()
                this.localDB = null
            }
            for (i in databases.values) {
                for (db in i.values) {
                    db.close2()
                }
            }
            this.databases.clear()
            this.databaseLock.release()
        } catch (e: InterruptedException) {
            Logger.e(tag, e.message)
        }
    }

    /**
     * Attaches the region database to the local region database and prefixes the table with its
     * name; a region database named "region" and table "products" give "region.products". Returns
     * null if either database is missing or attach returns false.
     */
    fun qualifiedTableName(tableName: String): String? {
        val appDB = this.regionDB
        val localDB = this.localRegionDB
        if (appDB == null || localDB == null) {
            Logger.w(tag, "LocalDB or RegionDB database is null")
            return null
        }

        if (localDB.attach(appDB)) {
            return appDB.name + "." + tableName
        } else {
            return null
        }
    }

    /**
     * Stores the object under its source, table name and uid, replacing any object already cached
     * with that uid. Objects with a null source are ignored.
     */
    fun cacheObject(dataObject: DataObject) {
        try {
            val source = dataObject.source
            val semaphore = this.objectLocks[source]
            if (source == null || semaphore == null) {
                return
            }
            semaphore.acquire()
            val map = this.objectCache[source]
            if (map == null) {
                return
            }
            var table = map[dataObject.tableName]
            if (table == null) {
                table = HashMap<String, DataObject>()
                map[dataObject.tableName] = table
            }
            table[dataObject.uid] = dataObject
            semaphore.release()
        } catch (e: InterruptedException) {
            Logger.e(tag, e.message)
        }
    }

    /**
     * Replaces the whole error list cached for the object's source, table and uid, creating the
     * table map if needed.
     */
    fun cacheErrors(errorState: List<ErrorState>, dataObject: DataObject) {
        val source = dataObject.source
        val semaphore = this.errorLocks[source]
        if (source == null || semaphore == null) {
            return
        }

        try {
            semaphore.acquire()
            val map = this.errorCache[source]
            if (map == null) {
                return
            }

            if (map[dataObject.tableName] == null) {
                map[dataObject.tableName] = HashMap()
            }

            val table = map[dataObject.tableName]!!
            table[dataObject.uid] = errorState
            semaphore.release()
        } catch (e: InterruptedException) {
            Logger.e(tag, e.message)
        }
    }

    /**
     * Searches the given sources in list order and returns the first hit. dataObjectType is used
     * as the table-name key. Each source's lock is released before the next source is tried, and
     * an interrupted wait just skips that source.
     */
    fun findObject(uid: String, dataObjectType: String, sources: List<DataObjectSource>): DataObject? {

        for (source in sources) {
            var result: DataObject? = null
            val semaphore = this.objectLocks[source]
            if (semaphore == null) {
                continue
            }

            try {
                semaphore.acquire()
            } catch (e: InterruptedException) {
                Logger.e(tag, e.message)
                continue
            }

            try {
                val map = this.objectCache[source]
                if (map != null) {
                    val dataObjectMap = map[dataObjectType]
                    if (dataObjectMap != null) {
                        result = dataObjectMap[uid]
                    }
                }
            } finally {
                semaphore.release()
            }

            if (result != null) {
                return result
            }
        }

        return null
    }

    /**
     * Returns null when the source is null, no list is cached, or the wait is interrupted.
     */
    fun getErrors(dataObject: DataObject): List<ErrorState>? {
        val source = dataObject.source
        val semaphore = this.errorLocks[source]
        if (source == null || semaphore == null) {
            return null
        }

        try {
            var errorState: List<ErrorState>? = null
            semaphore.acquire()
            val map = this.errorCache[source]
            if (map != null) {
                val dataObjectMap = map[dataObject.tableName]
                if (dataObjectMap != null) {
                    errorState = dataObjectMap[dataObject.uid]
                }
            }

            semaphore.release()
            return errorState
        } catch (e: InterruptedException) {
            Logger.e(tag, e.message)
            return null
        }
    }

    /**
     * Each cache is cleared under its own lock, one after another, so other threads may see some
     * caches emptied and others not yet. Databases are left open.
     */
    fun clearCaches() {

        for (source in DataObjectSource.values()) {
            this.clearMap(this.objectCache[source], this.objectLocks[source])
            this.clearMap(this.errorCache[source], this.errorLocks[source])
        }
        this.clearMap(this.configEntries, this.entryLock)

        try {
            this.zoneLock.acquire()
            this.zoneKeys.clear()
            this.zoneLoaded = false
            this.zoneLock.release()
        } catch (e: InterruptedException) {
            Logger.e(tag, e.message)
        }

        this.clearMap(this.productColors, this.colorLock)
    }

    /**
     * Returns null both for a missing key and for a key stored with a null entry, and also when
     * the wait is interrupted.
     */
    fun getConfigEntry(key: String): Config.Entry? {
        try {
            this.entryLock.acquire()
            val entry = this.configEntries[key]
            this.entryLock.release()
            return entry
        } catch (e: InterruptedException) {
            Logger.e(tag, e.message)
            return null
        }
    }

    fun getDatabaseFor(dataObject: DataObject): SqliteDB? {
        return this.getDatabase(dataObject.source, dataObject.scope)
    }

    /**
     * A Local source ignores scope and returns the local database's db; any other source is looked
     * up by scope, and a null source finds nothing and returns null.
     */
    fun getDatabase(source: DataObjectSource?, scope: DataObjectScope): SqliteDB? {
        try {
            this.databaseLock.acquire()
        } catch (e: InterruptedException) {
            Logger.e(tag, e.message)
            return null
        }

        try {
            if (source == DataObjectSource.Local) {
                return this.localDB?.db
            }
            return this.databases[source]?.get(scope)
        } finally {
            this.databaseLock.release()
        }
    }

    /**
     * Removes the object first and then its errors, each under its own source lock.
     */
    fun removeObject(dataObject: DataObject) {
        val source = dataObject.source
        val semaphore = this.objectLocks[source]
        if (source == null || semaphore == null) {
            return
        }
        try {
            semaphore.acquire()
            val map = this.objectCache[source]
            if (map != null) {
                val table = map[dataObject.tableName]
                if (table != null) {
                    table.remove(dataObject.uid)
                }
            }
            semaphore.release()
        } catch (e: InterruptedException) {
            Logger.e(tag, e.message)
        }

        this.removeErrors(dataObject)
    }

    /**
     * Removes the whole table named by the object's table name, in both caches and for every
     * source, so all cached objects and errors of that table go, not just this object's.
     */
    fun removeFromCaches(dataObject: DataObject) {
        for (source in DataObjectSource.values()) {
            try {
                val semaphore = this.objectLocks[source]
                if (semaphore != null) {
                    semaphore.acquire()
                    this.objectCache[source]?.remove(dataObject.tableName)
                    semaphore.release()
                }
            } catch (e: InterruptedException) {
                Logger.e(tag, e.message)
            }

            try {
                val semaphore = this.errorLocks[source]
                if (semaphore != null) {
                    semaphore.acquire()
                    this.errorCache[source]?.remove(dataObject.tableName)
                    semaphore.release()
                }
            } catch (e: InterruptedException) {
                Logger.e(tag, e.message)
            }
        }
    }

    /**
     * Removes only this object's error list; other uids in the same table keep theirs.
     */
    fun removeErrors(dataObject: DataObject) {
        val source = dataObject.source
        val semaphore = this.errorLocks[source]
        if (source == null || semaphore == null) {
            return
        }
        try {
            semaphore.acquire()
            val map = this.errorCache[source]
            if (map != null) {
                val table = map[dataObject.tableName]
                if (table != null) {
                    table.remove(dataObject.uid)
                }
            }
            semaphore.release()
        } catch (e: InterruptedException) {
            Logger.e(tag, e.message)
        }
    }

    /**
     * Returns null when nothing is cached for this filter string and product, or when the wait is
     * interrupted.
     */
    fun getProductColors(context: FilterContext, product: Product): List<ProductColor>? {
        try {
            this.colorLock.acquire()
            var colors: List<ProductColor>? = null
            val map = this.productColors[context.getFilterString()]
            if (map !== null) {
                colors = map[product.uid]
            }
            this.colorLock.release()
            return colors
        } catch (e: InterruptedException) {
            Logger.e(tag, e.message)
        }
        return null
    }

    /**
     * Returns the instance already cached for this source, table and uid, so callers share one
     * object per uid. Otherwise the argument is returned, and it is cached only when isPersistent
     * is false. If the source is null or the wait is interrupted, the argument is returned without
     * touching the cache.
     */
    fun getOrCacheObject(dataObject: DataObject): DataObject {
        val source = dataObject.source
        val semaphore = this.objectLocks[source]
        if (source == null || semaphore == null) {
            return dataObject
        }

        try {
            semaphore.acquire()
        } catch (e: InterruptedException) {
            Logger.e(tag, e.message)
            return dataObject
        }

        try {
            // Returning here still releases the lock through the finally block.
            val map = this.objectCache[source] ?: return dataObject
            var table = map[dataObject.tableName]
            if (table == null) {
                table = HashMap()
                map[dataObject.tableName] = table
            }

            val cachedObject = table[dataObject.uid]
            if (cachedObject != null) {
                return cachedObject
            } else if (!dataObject.isPersistent()) {
                table[dataObject.uid] = dataObject
            }
        } finally {
            semaphore.release()
        }
        return dataObject
    }

    /**
     * Each read of these getters takes databaseLock through getDatabase.
     */
    val localRegionDB: SqliteDB?
        get() = getDatabase(DataObjectSource.Local, DataObjectScope.Region)

    val appDB: SqliteDB?
        get() = this.getDatabase(DataObjectSource.Static, DataObjectScope.App)

    val regionDB: SqliteDB?
        get() = this.getDatabase(DataObjectSource.Static, DataObjectScope.Region)

    val storeDB: SqliteDB?
        get() = this.getDatabase(DataObjectSource.Static, DataObjectScope.Store)

    /**
     * The first call, and the first after clearCaches, loads keys from both the app and region
     * databases under zoneLock; later calls only test the set. If the wait is interrupted, the
     * test uses whatever keys are already loaded.
     */
    fun hasZone(key: Config.Key): Boolean {
        try {
            this.zoneLock.acquire()
            if (!this.zoneLoaded) {
                this.loadZoneKeys(this.appDB)
                this.loadZoneKeys(this.regionDB)
                this.zoneLoaded = true
            }
            this.zoneLock.release()
        } catch (e: InterruptedException) {
            Logger.e(this, "Zone semaphore interrupted", e)
        }
        return this.zoneKeys.contains(key)
    }

    /**
     * A null entry is stored as given, so a later getConfigEntry for that key returns null.
     */
    fun putConfigEntry(entry: Config.Entry?, key: String) {
        try {
            this.entryLock.acquire()
            this.configEntries[key] = entry
            this.entryLock.release()
        } catch (e: InterruptedException) {
            Logger.e(tag, e.message)
        }

    }
}

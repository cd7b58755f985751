/*
 * Objects kept as rows in SQLite are reached through a weakly held ModelContext. Subclasses supply
 * tableName, sources, exists, hydrate, queryResultSet and createInstance; the defaults here only
 * log and return empty values. Getters call ensureHydrated, which runs hydrate until it succeeds.
 * Queries turn result uids into instances through get, so the context cache hands back shared
 * objects. persist and delete write through saveOrDelete under syncLock.
 */
package com.veldevan.shop.model

import android.os.Looper
import android.text.TextUtils
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.lang.ref.WeakReference
import java.util.concurrent.Semaphore

open class DataObject @JvmOverloads constructor(
  modelContext: ModelContext?,
  val uid: String,
  dataObjectSource: DataObjectSource? = null
) : Comparable<DataObject> {

  companion object {
    private val tag: String = DataObject::class.java.simpleName
  }
  private var hydrated: Boolean = false
  private var deleted: Boolean = false
  private var persistent: Boolean = false
  private var contextRef: WeakReference<ModelContext>? = null
  private var dataObjectSource: DataObjectSource? = null

  fun isPersistent() = persistent
  /**
   * This is the first declared source, or Static when sources is empty.
   */
  open val defaultSource: DataObjectSource get() = sources.firstOrNull() ?: DataObjectSource.Static
  val source: DataObjectSource get() = dataObjectSource ?: defaultSource
  open val sources: List<DataObjectSource> get() = listOf(DataObjectSource.Static)
  open val tableName: String
    get() {
      Logger.e(tag, "Override me table name")
      return ""
    }
  open val scope: DataObjectScope get() = DataObjectScope.Region

  init {
    // The context is held weakly, so the object never keeps it alive; once it is collected,
    // context is null and the methods fall back to empty or false results.
    contextRef = modelContext?.let { WeakReference(it) }
    this.dataObjectSource = dataObjectSource
  }

  /**
   * This builds a prototype with an empty uid that is used to call queries and lookups. With no
   * bearer it takes the global model's context; off the main thread that is only logged, not
   * refused.
   */
  constructor(contextBearer: DataObject?) : this(
    if (contextBearer == null) Model.instance.context else contextBearer.context,
    ""
  ) {
    if (contextBearer == null && Looper.getMainLooper().thread != Thread.currentThread()) {
      Logger.e(
        tag,
        "Must provide context bearer when called off of main thread"
      )
    }

  }

  fun getErrors(): List<ErrorState> {
    val db = context?.localDB?.database ?: return arrayListOf()
    // The context caches errors per object. On a miss, error_state rows for this table and uid are
    // read and cached, with a null namespace, code or message turned into empty text.
    val cached = context?.getErrors(this)
    if (cached == null) {
      val errors = arrayListOf<ErrorState>()
      val resultSet = db.rawQuery(
        "SELECT namespace, code, message, field, internal_info FROM error_state WHERE object_table = ? AND object_uid = ?",
        tableName,
        uid
      )
      while (resultSet.next()) {
        val namespace = resultSet.getString(0) ?: ""
        val code = resultSet.getString(1) ?: ""
        val message = resultSet.getString(2) ?: ""
        val field = resultSet.getString(3)
        val internalInfo = resultSet.getString(4)
        errors += ErrorState(namespace, code, message, field, internalInfo)
      }
      resultSet.close()
      context?.cacheErrors(errors, this)
      return errors
    }
    return cached
  }

  /** The database this object is stored in, or null without a context. */
  val database: SqliteDB?
    get() = context?.getDatabaseFor(this)

  override operator fun compareTo(other: DataObject): Int {
    return uid.compareTo(other.uid)
  }

  protected open fun exists(db: SqliteDB, uid: String): Boolean {
    Logger.e(tag, "Override me exists")
    return false
  }

  fun findSourceForUid(uid: String?): DataObjectSource? {
    sources.forEach {
      // Sources are tried in declared order and the first whose database holds the uid wins; a
      // null or empty uid, or a missing database, counts as absent.
      val exists = if (uid == null || TextUtils.isEmpty(uid)) {
        false
      } else {
        context?.getDatabase(it, scope)?.let {
          exists(it, uid)
        } ?: false
      }
      if (exists) {
        return it
      }
    }
    return null
  }

  /**
   * Saves error states with the flag that persist passes for a deleted object, then drops the
   * cached errors so the next getErrors reads the table again.
   */
  fun flagError() {
    ErrorState.saveStates(this, true)
    context?.removeErrors(this)
  }

  open fun hasErrors() = getErrors().isNotEmpty()

  /**
   * findByUid yields null for a uid that is neither cached nor stored in any source; get then
   * creates and caches an instance anyway.
   */
  open fun getRelated(uid: String): DataObject {
    return findByUid(uid) ?: get(uid)
  }

  val context: ModelContext? get() = contextRef?.get()

  val modelContext: ModelContext? get() = context

  override fun equals(other: Any?): Boolean {
    // Equality also needs the same table, while hashCode uses only uid, so equal objects still
    // share a hash.
    return other is DataObject && other.tableName == tableName && other.uid == uid
  }

  override fun hashCode(): Int {
    return uid.hashCode()
  }

  fun hasErrorInNamespace(namespace: String, code: String?): Boolean {
    // Iterate over a copy of the error list.
    for (e in ArrayList(getErrors())) {
      // A null code matches any code in the namespace.
      if (namespace == e.getNamespace() && (code == null || code == e.getCode())) {
        return true
      }
    }
    return false
  }

  private val hydrationLock: Semaphore = Semaphore(1, true)
  protected val syncLock: Any = Any()

  /**
   * The semaphore guards only the flag; hydrate runs between the two locked sections. If acquiring
   * is interrupted, isHydrated stays false and hydrate runs. A false result keeps the flag false,
   * so the next call retries.
   */
  fun ensureHydrated() {
    var isHydrated = false
    try {
      hydrationLock.acquire()
      isHydrated = hydrated
      hydrationLock.release()
    } catch (e: InterruptedException) {
      Logger.e(this, e.message)
    }
    if (!isHydrated) {
      val result = hydrate()
      try {
        hydrationLock.acquire()
        hydrated = result
        hydrationLock.release()
      } catch (e: InterruptedException) {
        Logger.e(this, e.message)
      }
    }
  }

  fun hydrateIfNeeded() = ensureHydrated()

  /** Drops the loaded state, so the next access reads the stored row again. */
  fun invalidate() {
    try {
      hydrationLock.acquire()
      hydrated = false
      hydrationLock.release()
    } catch (e: InterruptedException) {
      Logger.e(this, e.message)
    }
  }

  protected open fun hydrate(): Boolean {
    Logger.e(tag, "override me hydrate")
    return false
  }

  protected open fun saveOrDelete(delete: Boolean) {
    Logger.e(tag, "Override me saveOrDelete")
  }

  protected open fun deleteAll() {
    Logger.e(tag, "Override me deleteAll")
  }

  protected open fun createInstance(context: ModelContext?, uid: String): DataObject {
    Logger.e(
      tag,
      "THIS should never be called ever.  Override in the subclass"
    )
    return DataObject(context, uid)
  }

  open fun create(
    context: ModelContext?,
    uid: String,
    source: DataObjectSource?
  ): DataObject? {
    return createInstance(context, uid)
  }

  open fun create2(
    context: ModelContext?,
    uid: String,
    source: DataObjectSource?
  ): DataObject? {
    return create(context, uid, source)
  }

  protected open fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
    Logger.e(tag, "override me resultSet")
    return SqliteResultSet()
  }

  open fun <T : DataObject> queryMap(filter: DataObjectFilter?): HashMap<String, T> {
    // The prototype's runtime class is the element type; an instance of any other class is logged
    // and skipped.
    val type = this::class.java as Class<T>
    val results = hashMapOf<String, T>()
    // No sort is passed here, unlike queryList, which substitutes a default DataObjectSort.
    val resultSet = queryResultSet(filter, null)
    while (resultSet.next()) {
      val uid = resultSet.getString(0)
      if (uid != null) {
        val item = get(uid)
        if (type.isAssignableFrom(item.javaClass)) {
          results[uid] = type.cast(item)
        } else {
          Logger.e(this, "DataObject is not assignable to the defined class type.")
        }
      }
    }
    resultSet.close()
    return results
  }

  open fun <T : DataObject> queryList(filter: DataObjectFilter?, sort: DataObjectSort?): ArrayList<T> {
    val type = this::class.java as Class<T>
    val results = arrayListOf<T>()
    val resultSet = queryResultSet(filter, sort ?: DataObjectSort())
    while (resultSet.next()) {
      val uid = resultSet.getString(0)
      if (uid != null) {
        val item = get(uid)
        if (type.isAssignableFrom(item.javaClass)) {
          results.add(type.cast(item))
        } else {
          Logger.e(this, "DataObject is not assignable to the defined class type.")
        }
      }
    }
    resultSet.close()
    return results
  }

  fun deleteAllMatching(filter: DataObjectFilter) {
    // Each match goes through delete and persist on its own.
    this.findAll<DataObject>(filter).forEach { it.delete() }
  }

  fun <T : DataObject> findAll(filter: DataObjectFilter?): ArrayList<T> {
    return queryList<T>(filter, DataObjectSort())
  }

  fun getPrefs(): LocalDBPrefs? {
    return this?.context?.localDB?.prefs
  }

  fun persist() {
    synchronized(syncLock) {
      // saveOrDelete receives the deleted flag, so a deleted object is removed rather than saved;
      // only persistent objects that are not deleted go back into the context cache.
      saveOrDelete(deleted)
      ErrorState.saveStates(this, deleted)
      if (persistent && !deleted) {
        context?.cacheObject(this)
      }
    }
  }

  fun delete() {
    synchronized(syncLock) {
      // The flag is set before persist so that persist takes the delete path; synchronized is
      // reentrant, so the nested lock in persist does not block.
      deleted = true
      this.context?.removeObject(this)
      persist()
    }
  }

  /** True once delete() ran on this object. */
  fun isDeleted(): Boolean = deleted

  fun remove() {
    // Drops cached copies and calls deleteAll without setting the deleted flag.
    context?.removeFromCaches(this)
    deleteAll()
  }

  /**
   * getOrCreate sets this to true only when it was given an explicit source.
   */
  fun setPersistent(value: Boolean) {
    persistent = value
  }
}

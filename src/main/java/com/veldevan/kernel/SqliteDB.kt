package com.veldevan.kernel

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.location.Location
import android.text.TextUtils
import com.veldevan.shop.profiler.DatabaseQueryEvent
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.service.ProfilerService
import java.io.File
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.cos
import kotlin.math.sin
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteDatabaseHook

/** Wrapper around the low-level SQLCipher and Android sqlite classes. */
open class SqliteDB(
  // name of database, used as alias for attach syntax
  val name: String,

  // the physical file of the database
  val file: File,

  // database passphrase, null for unencrypted dbs
  val key: String?,
) {

  /** The name under which other databases attach this one. */
  val alias: String
    get() = name

  /** The open SQLCipher or Android SQLite database, or null when closed. */
  @Volatile private var database: Any? = null

  /**
   * attached database paths by alias. also used so that we don't attach the same db twice.
   */
  private val attachedPaths = HashMap<String, String>()

  /** Lower-cased column names per table, cached for [hasColumn]. */
  private val columnCache = HashMap<String, HashMap<String, String>>()

  /** True once the database has been opened and could be read. */
  @Volatile @JvmField protected var opened: Boolean = false

  /** set of result sets currently open. */
  private val openResultSets: MutableSet<SqliteResultSet> =
    Collections.synchronizedSet(HashSet<SqliteResultSet>())

  /** Comma-separated names of the databases listed by PRAGMA database_list. */
  private fun getAttachedDatabaseNames(): String {
    val names = StringBuilder()
    val resultSet = this.rawQuery("PRAGMA database_list")
    while (resultSet.next()) {
      val name = resultSet.getString(1)
      if (name != null && name.isNotEmpty()) {
        if (names.isNotEmpty()) {
          names.append(", ")
        }
        names.append(name)
      }
    }
    resultSet.close()
    return names.toString()
  }

  /** returns true if opened is true and the database object is not null and open. */
  private fun isDatabaseOpen(db: Any?): Boolean {
    if (!opened || db == null) {
      return false
    }
    return if (useSqlCipher) {
      val database = db as SQLiteDatabase
      database.isOpen
    } else {
      val database = db as android.database.sqlite.SQLiteDatabase
      database.isOpen
    }
  }

  /**
   * Fair one-permit semaphore serializing open() and close(); it is not reentrant.
   */
  private var lock = Semaphore(1, true)

  /**
   * First column of the first row; null when there is no row or the db is closed.
   */
  fun queryString(sql: String, vararg args: Any?): String? {
    val result = this.rawQuery(sql, *args)
    var ret: String? = null
    if (result.next()) {
      ret = result.getString(0)
    }
    result.close()
    return ret
  }

  /**
   * Null values are skipped, so the array can be shorter than the row count.
   */
  fun selectValue(sql: String, vararg args: Any?): String? = queryString(sql, *args)

  fun queryUid(sql: String, vararg args: Any?): String? = queryString(sql, *args)

  fun queryStrings(sql: String, vararg args: Any?): Array<String> = queryStringArray(sql, *args)

  fun queryStringArray(sql: String, vararg args: Any?): Array<String> {
    val ret = ArrayList<String>()
    val result = this.rawQuery(sql, *args)
    while (result.next()) {
      val value = result.getString(0)
      if (value != null) {
        ret.add(value)
      }
    }
    result.close()
    return ret.toTypedArray()
  }

  open fun removeResultSet(rs: SqliteResultSet) {
    openResultSets.remove(rs)
  }

  /** Passphrase for this DB; null by default. */
  open val passphrase: String?
    get() = null

  /**
   * Logs file details, reports the error, deletes the file and reopens it, which creates an empty
   * database, so all data in it is lost. The caller must not hold the lock.
   */
  open fun handleCorruptDatabase() {
    var metaData = ""
    metaData =
        metaData +
            (StringBuilder(" path length is ")
                    .append(this.file.length())
                    .append("; can read:")
                    .append(this.file.canRead())
                    .append("; exists:")
                    .append(this.file.exists())
                    .append("; ")
                    .append(this.file.lastModified())
                    .toString())

    Logger.e(logTag, metaData)
    val error =
        AppError(
            "resetting app. Corrupt File. " + metaData,
            "cant_open_encrypted_database")
    KernelSingletons.analyticsService!!.reportError(error)
    // drop the stale handle so that the reopen below creates a new database
    val staleDb = this.database
    this.database = null
    this.opened = false
    synchronized(attachedPaths) { attachedPaths.clear() }
    try {
      if (staleDb is SQLiteDatabase) {
        staleDb.close()
      } else {
        (staleDb as android.database.sqlite.SQLiteDatabase?)?.close()
      }
    } catch (e: Exception) {
      Logger.e(logTag, "error closing db", e)
    }
    try {
      FileUtil.delete(this.file)
    } catch (e: Exception) {
      Logger.e(logTag, "error deleting file", e)
    }
    // The debug service can mark corruption as handled, which skips the reopen.
    if (!KernelSingletons.debugService!!.isCorruptionHandled(this)) {
      // reopen unless the corruption was already handled
      this.open()
    }
  }

  /**
   * Ends without marking success, so the transaction's changes are rolled back.
   */
  @Throws(SQLiteException::class)
  fun endTransactionOrThrow() {
    this.endTransaction()
  }

  fun tableExists(tableName: String?): Boolean {
    if (tableName == null) {
      return false
    }

    // Returns false when the db is closed, since the query then yields null.
    return tableName ==
        this.queryString(
            "SELECT name FROM sqlite_master WHERE type = ? AND name = ?", "table", tableName)
  }

  /**
   * take a column and the database, attach the given database to this database and then return a
   * new string that contains the attached database name so we can join across the databases.
   */
  open fun attachedColumn(column: String, attachedDb: SqliteDB?): String? {
    // Returns "alias.column", e.g. "b.id" for db b and column id; null when attaching fails.
    if (attachedDb != null &&
        this.attachDatabase(attachedDb.file, attachedDb.name, attachedDb.key)) {
      val sb = StringBuilder()
      sb.append(attachedDb.name).append(".").append(column)
      return sb.toString()
    }

    return null
  }

  fun attachedTableName(table: String, attachedDb: SqliteDB?): String? = attachedColumn(table, attachedDb)

  // attach a db to the database object
  fun attach(attachedDb: SqliteDB?): Boolean {
    if (attachedDb == null) {
      Logger.e(logTag, "Tried to attach null db")
      return false
    }

    return this.attachDatabase(attachedDb.file, attachedDb.name, attachedDb.key)
  }

  /** attach a database to this database object */
  fun attachDatabase(file: File?, alias: String?, passphrase: String?): Boolean {
    if (alias == null || file == null) {
      Logger.e(logTag, "Tried to attach null alias/path")
      return false
    }

    if (!file.exists()) {
      Logger.e(logTag, "Tried to attach non-existent DB at $file")
      return false
    }
    val path: String = file.absolutePath

    // Check if the database is already attached
    synchronized(attachedPaths) {
      val existingPath = attachedPaths[alias]
      if (existingPath != null) {
        // Re-attaching an alias to another path detaches it first; if that fails the old mapping
        // is kept and false returned.
        if (existingPath == path) { // Database already attached to the same db
          return true
        } else { // Database already attached to a different db
          if (!this.detach(alias)) { // Detach the existing db
            return false
          }
        }
      }

      var attachQuery: String
      val params = ArrayList<Any?>()
      attachQuery = "ATTACH DATABASE ? AS ?"
      params.add(path)
      params.add(alias)

      if (passphrase != null && passphrase.isNotEmpty()) {
        attachQuery += " KEY ?"
        params.add(passphrase)
      } else if (key != null && key.isNotEmpty()) {
        attachQuery += " KEY ?"
        params.add("")
      }

      // finally attach the new path
      if (!this.execute(attachQuery, params)) {
        return false
      }

      // The alias is recorded only after ATTACH succeeds.
      attachedPaths[alias] = path
      Logger.d(logTag, this.getAttachedDatabaseNames())
      return true
    }
  }

  @Throws(SQLiteException::class)
  fun beginTransaction2() = beginTransaction()

  @Throws(SQLiteException::class)
  fun beginTransaction() {
    val db = this.database

    if (!this.isDatabaseOpen(db)) {
      throw SQLiteException("DB closed")
    }

    if (useSqlCipher) {
      val database = db as SQLiteDatabase
      database.beginTransaction()
    } else {
      val database = db as android.database.sqlite.SQLiteDatabase
      database.beginTransaction()
    }
  }

  /**
   * quick_check(1) reports at most one problem; returns null when every row is "ok".
   */
  fun quickCheck(): String? {
    if (!this.isDatabaseOpen(this.database)) {
      return "the db is not open."
    }

    var badResult: String? = null
    val result = this.rawQuery("PRAGMA quick_check(1)")
    while (result.next()) {
      val res = result.getString(0)
      if (res == null || "ok".equals(res, ignoreCase = true)) {
        continue
      } else if (badResult == null) {
        badResult = res
      }

      Logger.e(logTag, Logger.currentMethodName() + ": " + this.name + ": " + res)
    }

    result.close()
    return badResult
  }

  fun close2() = close()

  open fun close() {
    // hold the lock so that opening doesn't interfere with closing
    try {
      this.lock.acquire()
    } catch (e: InterruptedException) {
      Logger.e(this, e.message, e)
      return
    }

    synchronized(attachedPaths) {

      // iterate over attached dbs and remove them
      for (attachedDb in attachedPaths.keys.toTypedArray()) {
        if (!this.detach(attachedDb)) {
          Logger.w(logTag, "could not detach db $attachedDb")
        }
      }
    }

    // now close the database
    try {
      // Attached dbs are detached first, while the db can still run SQL; the lock keeps open()
      // from interleaving.
      if (this.database != null) {
        if (useSqlCipher) {
          val database = this.database as SQLiteDatabase?
          database!!.close()
        } else {
          val database = this.database as android.database.sqlite.SQLiteDatabase?
          database!!.close()
        }
        Logger.d(this, "initiated close of " + this.name + " DB: " + this.file)
        this.database = null
      }
    } catch (e: Exception) {
      Logger.e(logTag, e.message, e)
    }

    // Cleared even when closing threw, so later calls treat the db as closed.
    this.opened = false
    this.lock.release()
  }

  /**
   * Column names are cached lower-cased per table, so name must be lower-case to match.
   * executeScript and schema statements through execute clear the cache; a closed db caches an
   * empty set.
   */
  fun hasColumn(name: String?, table: String?): Boolean {
    if (table != null) {
      synchronized(columnCache) {
        var columns = columnCache[table]
        if (columns == null) {
          val q = "PRAGMA table_info($table)"
          val cursor = this.rawQuery(q)
          val nameCol = cursor.getColumnIndex("name")
          columns = HashMap<String, String>()
          while (cursor.next()) {
            val column = cursor.getString(nameCol)
            if (column != null) {
              val lower = column.lowercase(Locale.getDefault())
              columns.put(lower, lower)
            }
          }

          // cache the results
          columnCache[table] = columns
          cursor.close()
        }

        return name != null && columns.containsKey(name)
      }
    }
    return false
  }

  open fun isColumnNotNull(colName: String, tableName: String): Boolean {
    if (!this.isDatabaseOpen(this.database) || tableName.isEmpty()) {
      return false
    }

    var notNullColumn = false
    val sql = "PRAGMA table_info(" + tableName + ")"
    val cursor = this.rawQuery(sql)
    while (cursor.next()) {
      // compare the values to see if it's the right columns
      val value = cursor.getString(cursor.getColumnIndex("name"))
      // colName must be lower-case, as table names are lower-cased before comparing. notnull is 1
      // for NOT NULL columns.
      if (value != null && value.lowercase(Locale.getDefault()) == colName) {
        val notNull = cursor.getInt(cursor.getColumnIndex("notnull"))
        if (notNull == 1) {
          notNullColumn = true
        }
        break
      }
    }
    cursor.close()
    return notNullColumn
  }

  @Throws(SQLiteException::class)
  fun commitTransaction() {
    val db = this.database

    if (!this.isDatabaseOpen(db)) {
      throw SQLiteException("DB closed")
    }

    if (useSqlCipher) {
      val database = db as SQLiteDatabase
      database.setTransactionSuccessful()
    } else {
      val database = db as android.database.sqlite.SQLiteDatabase
      database.setTransactionSuccessful()
    }

    // Marked successful before ending, so changes are committed.
    this.endTransaction()
  }

  @Throws(SQLiteException::class)
  private fun endTransaction() {
    val db = this.database

    if (!this.isDatabaseOpen(db)) {
      throw SQLiteException("DB closed")
    }

    if (useSqlCipher) {
      val database = db as SQLiteDatabase
      if (database.inTransaction()) {
        database.endTransaction()
      } else {
        Logger.e(logTag, "Was not in transaction when attempting to end.")
      }
    } else {
      val database = db as android.database.sqlite.SQLiteDatabase
      if (database.inTransaction()) {
        database.endTransaction()
      } else {
        Logger.e(logTag, "Was not in transaction when attempting to end.")
      }
    }
  }

  /** detach a database from this database instance */
  fun detach(alias: String?): Boolean {
    if (alias == null) {
      Logger.e(logTag, "Tried to detach null alias")
      return false
    }
    synchronized(attachedPaths) {
      // Only aliases recorded by attachDatabase are detached; unknown aliases return false without
      // running SQL.
      if (!attachedPaths.containsKey(alias)) return false
      val result = this.execute("DETACH DATABASE $alias")
      if (result) {
        attachedPaths.remove(alias)
        Logger.d(logTag, "Attached DBs:" + this.getAttachedDatabaseNames())
      }
      return result
    }
  }

  fun execute(query: String, vararg rawArgs: Any?): Boolean {
    // grab the database object. if it is null, then database is closed.
    // cache it so that we don't have to grab it again
    val db = this.database
    if (!this.isDatabaseOpen(db)) {
      return false
    }

    // turn the args into strings
    try {
      val args = toStringArgs(rawArgs)
      val queryStart = Logger.timeUnitsNow()
      val queryNanosStart = System.nanoTime()
      if (useSqlCipher) {
        val database = db as SQLiteDatabase
        database.execSQL(query, args)
      } else {
        val database = db as android.database.sqlite.SQLiteDatabase
        database.execSQL(query, args)
      }
      val queryNanosEnd = System.nanoTime()
      // a statement that changes a table's columns leaves the cached ones stale
      if (query.trimStart().lowercase(Locale.getDefault()).let { it.startsWith("alter ") || it.startsWith("drop ") || it.startsWith("create ") }) {
        synchronized(columnCache) { columnCache.clear() }
      }
      val isCreateQuery = query.lowercase(Locale.getDefault()).startsWith("create ")
      var message = "sql: $query"
      if (KernelSingletons.debugService!!.isVerboseLogging) {
        message += ", args: " + TextUtils.join(", ", args)
      }
      if (!Logger.t(
          logTag,
          message,
          queryStart,
          if (isCreateQuery) 300L else 100L)) {
        Logger.d(logTag, message)
      }
      DatabaseQueryEvent.record(query, queryNanosEnd - queryNanosStart, null)
      return true
    } catch (e: net.sqlcipher.database.SQLiteException) {
      DatabaseQueryEvent.record(query, 0L, e)
      // SQLite error code 26 is SQLITE_NOTADB; such a failure deletes and recreates the file
      // through handleCorruptDatabase.
      if (e.message!!.contains("error code 26")) {
        // do something if it is a corrupt database exception
        this.handleCorruptDatabase()
      }
    } catch (e: Exception) {
      DatabaseQueryEvent.record(query, 0L, e)
      Logger.e(logTag, Logger.currentMethodName(), e)
    }
    return false
  }

  // execute an entire script. slower version because it doesn't allow arguments.
  @Throws(Exception::class)
  fun executeScript(script: String) {
    // grab the database object. if it is null, then database is closed.
    // cache it so that we don't have to grab it again
    val db = this.database
    if (!this.isDatabaseOpen(db)) {
      throw Exception("DB closed")
    }

    // Statements must end with ";" and a newline; a semicolon followed by anything else stays
    // inside one statement.
    val queries = script.split(";\n")
    for (query in queries) {
      var trimmed = query.trim()
      if (trimmed.length <= 0) {
        continue
      }

      // remove all comments first
      while (trimmed.startsWith("--")) {
        var newlineIndex = trimmed.indexOf("\n")
        if (newlineIndex != -1) {
          newlineIndex++
          trimmed = trimmed.substring(newlineIndex).trim()
        } else {
          // the rest is a comment without a line break
          trimmed = ""
        }
      }
      if (trimmed.isEmpty()) {
        continue
      }

      val queryNanosStart = System.nanoTime()
      if (db is SQLiteDatabase) {
        db.execSQL(trimmed)
      } else {
        val database = db as android.database.sqlite.SQLiteDatabase
        database.execSQL(trimmed)
      }
      // The whole script text is recorded for each statement, not the statement itself.
      DatabaseQueryEvent.record(script, System.nanoTime() - queryNanosStart, null)
    }

    // clear the caches
    synchronized(columnCache) { columnCache.clear() }
  }

  /** Grabs the lock and then opens the database file. */
  open fun open(): Boolean {
    try {
      this.lock.acquire()
    } catch (e: InterruptedException) {
      Logger.e(this, e.message, e)
      return false
    }

    // this could happen if during this call we tried to open this again. don't continue and just
    // return
    if (this.opened) {
      this.lock.release()
      return true
    }
    try {
      if (useSqlCipher) {
        this.database =
            SQLiteDatabase.openDatabase(
                this.file.absolutePath,
                this.key ?: "",
                null,
                SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY,
                object : SQLiteDatabaseHook {
                  override fun preKey(database: SQLiteDatabase?) {}

                  // Runs after the key is set; applies SQLCipher 3 settings so files in that
                  // format can be opened.
                  override fun postKey(database: SQLiteDatabase?) {
                    // keep SQLCipher 3 compatible settings
                    database!!.execSQL("PRAGMA cipher_compatibility = 3;")
                    database.execSQL("PRAGMA cipher_default_compatibility = 3;")
                    database.execSQL("PRAGMA cipher_memory_security = OFF;")
                  }
                })
      } else {
        this.database =
            android.database.sqlite.SQLiteDatabase.openDatabase(
                this.file.absolutePath,
                null,
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE or
                    android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY)
      }
      Logger.i(logTag, "opened " + this.name)
    } catch (e: Throwable) {
      Logger.e(logTag, Logger.currentMethodName(), e)

      // an unreadable or corrupt file is reported, deleted and opened again
      val message = e.message
      if ((e is net.sqlcipher.database.SQLiteException &&
          message != null &&
          message.contains("file is encrypted or is not a database")) ||
          (message != null && message.contains("file is not a database"))) {
        AnalyticsService.getInstance().logDatabaseError(e)
        // The lock is released before handling corruption because handleCorruptDatabase calls
        // open(), which acquires the same one-permit semaphore; holding it here would block
        // forever.
        this.lock.release()
        this.handleCorruptDatabase()
        return false
      }
    }

    // make sure the file can be read before marking it opened
    val tables = arrayOf("table")
    try {
      val cursor: Cursor?
      if (useSqlCipher) {
        val database = this.database as SQLiteDatabase
        cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", tables)
      } else {
        val database = this.database as android.database.sqlite.SQLiteDatabase
        cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", tables)
      }
      this.opened = true
      if (cursor != null) {
        cursor.close()
      }
    } catch (e: Exception) {
      Logger.e(logTag, "Open check failed", e)
    }
    if (this.opened && useSqlCipher) {
      // A missing compile option is only logged; loading the extension is still attempted.
      if (this.queryInt("SELECT sqlite_compileoption_used(?)", "ENABLE_LOAD_EXTENSION") != 1) {
        Logger.e(logTag, "Loading of extensions is not enabled in the sqlite library")
      }
      val cursor2 = this.rawQuery("SELECT load_extension(?, ?)", "libsqlitedb-lib", "sqlite3_sqlitedb_init")
      cursor2.next()
      cursor2.close()
    }

    this.lock.release()
    return this.opened
  }

  /**
   * Runs a query and returns its result set; an empty result set if the db is not open or the
   * query fails.
   */
  fun query(query: String, vararg args: Any?): SqliteResultSet = rawQuery(query, *args)

  fun rawQuery(query: String, vararg args: Any?): SqliteResultSet {
    // cache the database object and fail if the db is closed
    val db = this.database
    if (!this.isDatabaseOpen(db)) {
      // A closed db or a failing query yields an empty result set rather than an exception.
      return SqliteResultSet()
    }

    ProfilerService.begin()
    try {
      val cursor: Cursor?
      val queryArgs = toStringArgs(args)
      if (useSqlCipher) {
        val database = db as SQLiteDatabase
        cursor = database.rawQuery(query, queryArgs)
      } else {
        val database = db as android.database.sqlite.SQLiteDatabase
        cursor = database.rawQuery(query, queryArgs)
      }
      val result = SqliteResultSet(null, this, cursor, query, queryArgs)
      // Tracked until removeResultSet is called for it.
      openResultSets.add(result)
      return result
    } catch (e: Exception) {
      Logger.e(logTag, Logger.currentMethodName(), e)
      return SqliteResultSet()
    }
  }

  fun queryInt(query: String, vararg args: Any?): Int {
    val result = this.rawQuery(query, *args)
    var value: Int? = null
    if (result.next()) {
      value = result.getInt(0)
    }
    result.close()
    // No row returns 0, the same as a stored 0.
    return value ?: 0
  }

  interface RobolectricSucks

  companion object {
    /** True when SQLCipher is used; false falls back to the Android sqlite classes. */
    @Volatile private var useSqlCipher: Boolean = false

    private val queryCount = AtomicInteger(0)

    private val errorCount = AtomicInteger(0)

    private val logTag: String = SqliteDB::class.java.simpleName

    @JvmStatic
    fun getQueryCount(): Int {
      return queryCount.get()
    }

    @JvmStatic
    fun getErrorCount(): Int {
      return errorCount.get()
    }

    /** Basic collation implementation for given strings. */
    @JvmStatic
    fun collateNocase(obj1: String?, obj2: String?): Int {
      // Nulls sort before any string; two nulls are equal.
      if (obj1 == null) {
        return if (obj2 == null) {
          0
        } else {
          -1
        }
      }

      if (obj2 == null) {
        return 1
      }

      return obj1.compareTo(obj2, ignoreCase = true)
    }

    @JvmStatic
    fun versionCompare(ver1: String?, ver2: String?): Int {
      val v1 = Version.parse(ver1)
      val v2 = Version.parse(ver2)
      if (v1 == null) {
        return if (v2 == null) {
          0
        } else -1
      }

      return v1.compareTo(v2)
    }

    /**
     * Compares two version strings. When only one of them has a major part above 100, that major
     * part is divided by 100 before comparing.
     */
    @JvmStatic
    fun hackedVersionCompare(ver1: String?, ver2: String?): Int {
      var v1 = Version.parse(ver1)
      var v2 = Version.parse(ver2)
      if (v1 == null) {
        return if (v2 == null) {
          0
        } else -1
      }
      if (v2 == null) {
        return 1
      }

      // Strict bounds: a major of exactly 100 is never scaled. E.g. "2103.1" vs "21.5": 2103 / 100
      // = 21, so 21.1 is compared with 21.5.
      if (v1.major > 100 && v2.major < 100) {
        v1 = Version(intArrayOf(v1.major / 100, v1.getPart(1), v1.getPart(2), v1.getPart(3)))
      } else if (v2.major > 100 && v1.major < 100) {
        v2 = Version(intArrayOf(v2.major / 100, v2.getPart(1), v2.getPart(2), v2.getPart(3)))
      }

      return v1.compareTo(v2)
    }

    /** Loads the native libraries needed before opening databases. */
    @JvmStatic
    fun initialize(context: Context) {
      // plain Android sqlite is used while the debugger is enabled
      useSqlCipher = !Debugger.isEnabled
      if (useSqlCipher) {
        SQLiteDatabase.loadLibs(context)

        // load our own functions library
        try {
          System.loadLibrary("sqlitedb-lib")
        } catch (ex: Throwable) {
          Logger.e(logTag, "Failed to load sqlite extension library", ex)
        }

        // set up the native hooks
        setupJni()
      }
    }

    /**
     * The SQL functions of the sqlitedb-lib library, handed to SQLite; a connection gets them when
     * it loads the extension (see open()).
     */
    @JvmStatic private fun setupJni() {
      SQLiteDatabase.createFunction("HACKED_VERSION_COMPARE", 2) { hackedVersionCompare(it[0], it[1]) }
      SQLiteDatabase.createFunction("VERSION_COMPARE", 2) { versionCompare(it[0], it[1]) }
      SQLiteDatabase.createFunction("REVERSE", 1) { it[0]?.reversed() }
    }

    // ************************************************
    // Matrix query manipulations
    // ************************************************

    /**
     * Build the where statement and its arguments for rows within the given distance in
     * kilometers of the location.
     */
    @JvmStatic
    fun buildNearbyFilter(latlng: Location, distance: Double, tid: String): Pair<String, List<Double>> {
      val lat = latlng.latitude
      val lng = latlng.longitude
      // Spherical law of cosines: a row is within range when its dot product with the point
      // exceeds cos(distance / radius), e.g. 10 km gives cos(0.00157) ≈ 0.99999877.
      val latCos = cos(Math.toRadians(lat))
      val latSin = sin(Math.toRadians(lat))
      val lngCos = cos(Math.toRadians(lng))
      val lngSin = sin(Math.toRadians(lng))
      // 6371 km is the earth's radius
      val distCos = cos(distance / 6371.0)
      val params = ArrayList<Double>()
      params.add(latCos)
      params.add(lngCos)
      params.add(lngSin)
      params.add(latSin)
      params.add(distCos)

      // Placeholder order matches params: latitude_cos, longitude_cos, longitude_sin,
      // latitude_sin, then the cutoff. Rows must store these precomputed columns, prefixed by tid.
      val where = " " + tid + "latitude_cos * ? * (" + tid + "longitude_cos * ? + " +
          tid + "longitude_sin * ?) + " + tid + "latitude_sin * ? > ?"
      return Pair(where, params)
    }

    @JvmStatic
    fun distanceOrderClause(latlng: Location, tid: String): Array<Any> = buildNearbySort(latlng, tid)

    /** Build the order statement for a "nearby XXX" question. */
    @JvmStatic
    fun buildNearbySort(latlng: Location, tid: String): Array<Any> {
      val lat = latlng.latitude
      val lng = latlng.longitude
      val latCos = cos(lat * Math.PI / 180)
      val latSin = sin(lat * Math.PI / 180)
      val lngCos = cos(lng * Math.PI / 180)
      val lngSin = sin(lng * Math.PI / 180)
      val params = ArrayList<Double>()
      params.add(latCos)
      params.add(lngCos)
      params.add(lngSin)
      params.add(latSin)

      // A larger cosine means a smaller angle, so DESC puts the closest rows first.
      val sort = " " + tid + "latitude_cos * ? * (" + tid + "longitude_cos * ? + " +
          tid + "longitude_sin * ?) + " + tid + "latitude_sin * ? DESC"

      // Element 0 is the ORDER BY text, element 1 the list of four doubles.
      return arrayOf("" + sort, params)
    }

    /**
     * Takes an array of arguments and converts them to strings.
     *
     * @param rawArgs - arguments to transform
     * @return Array of strings the for each of the given raw arguments
     */
    private fun toStringArgs(rawArgs: Array<out Any?>): Array<String?> {
      // A single List argument is expanded into the real arguments, e.g. execute(q, listOf(path,
      // alias)) binds two values; attachDatabase relies on this.
      var rawArgs = rawArgs
      var args = arrayOfNulls<String>(rawArgs.size)
      if (rawArgs.size == 1) {
        // a single list argument holds the actual arguments
        val firstArg = rawArgs[0]
        if (firstArg is List<*>) {
          rawArgs = (firstArg as List<Any?>).toTypedArray()
          args = arrayOfNulls(rawArgs.size)
        }
      }
      for (i in rawArgs.indices) {
        val arg = rawArgs[i]
        when (arg) {
          null -> args[i] = null
          is Date -> args[i] = DateUtil.formatUtc(arg)
          is Boolean -> args[i] = if (arg) "1" else "0"
          else -> args[i] = arg.toString()
        }
      }
      return args
    }
  }
}

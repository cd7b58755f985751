/*
 * Maps rows of the product_wwmt_media table to objects whose media fields are loaded lazily from
 * SQLite. The public getters call ensureHydrated, which relies on hydrate to copy the row's
 * columns into the private fields. saveOrDelete writes those fields back to the Local region
 * database with REPLACE, or deletes the row. queryResultSet builds one SELECT per reachable source
 * database, attaching the others to the first one. It then unions the results and returns the
 * distinct matching uids. createTable must have run on a database before the other statements can
 * use it.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.joinToString
import java.util.concurrent.Semaphore

/**
 * Represents a product media.
 */
class ProductWWMTMedia : DataObject {
    /**
     * Reading this property hydrates the object first, so a new instance returns the stored
     * media_url column rather than null. The other two public getters follow the same pattern.
     */
    val mediaString: String?
        get() {
            ensureHydrated()
            return _mediaString
        }
    private var _mediaString: String? = null

    private var _mediaCopyString: String? = null

    val posterImageString: String?
        get() {
            ensureHydrated()
            return _posterImageString
        }
    private var _posterImageString: String? = null

    private var _imageAltText: String? = null

    val isMediaVideo: Boolean?
        get() {
            ensureHydrated()
            return _isMediaVideo
        }
    private var _isMediaVideo: Boolean? = null

    private var _displayOrder: Int? = null

    private var _productWWMTUid: String? = null
    private val updateLock: Semaphore = Semaphore(1)

    //==================================================
    // DataObject interface implementation
    //==================================================
    override val tableName: String
        get() = _tableName

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    /**
     * Order matters here: queryResultSet treats the first entry, Static, as the main database and
     * attaches the later entries to it.
     */
    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Static, DataObjectSource.Local)

    override fun create2(context: ModelContext?, uid: Uid, source: DataObjectSource?): DataObject {
        return ProductWWMTMedia(context, uid, source)
    }

    /**
     * Returns an empty result set when there is no source or no primary database. Otherwise it
     * returns the distinct uids of matching rows across every source database that could be
     * reached.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val scope: DataObjectScope = DataObjectScope.Region
        val source: DataObjectSource? = sources.firstOrNull()
        val database: SqliteDB? = context?.getDatabase(source, scope)

        return if (source == null || database == null)
            SqliteResultSet()
        else {
            val params = mutableListOf<Any?>()
            val constraints = StringBuilder("")

            // Sort
            val sortColumn = if (sort != null) {
                // The raw value of the direction is inserted as the SQL keyword right after the
                // column name.
                val sortOrder = sort.direction.rawValue
                when (sort.name) {
                    DataObjectSort.SortName.DisplayOrder -> {
                        // The ORDER BY is appended to the outer query, so each inner SELECT must
                        // also project display_order for the outer clause to resolve.
                        constraints.append(" ORDER BY display_order $sortOrder")
                        ", pwm.display_order AS display_order"
                    }
                    else -> {
                        // Unsupported sort names add no ordering.
                        "$sort is not supported"
                        ""
                    }
                }
            }
            else
                ""

            // Helper lambda for constructing SQL for a certain DataObjectSource
            val sourceSelect = { alias: String, selectSource: DataObjectSource ->
                val innerSelect = StringBuilder("SELECT pwm.uid, ? AS _source")
                innerSelect.append(sortColumn)
                innerSelect.append(" FROM ").append(alias).append('.')
                innerSelect.append(_tableName).append(" AS pwm")
                param(params, selectSource.value)

                innerSelect.append(" JOIN $alias.product_wwmt pw ON pw.uid = pwm.product_wwmt_uid")
                innerSelect.append(" JOIN $alias.product_style_product_wwmt_link pspwl ON pw.uid = pspwl.product_wwmt_uid")
                innerSelect.append(" JOIN $alias.product_style AS ps ON ps.uid = pspwl.product_style_uid")
                innerSelect.append(" JOIN $alias.product_sku AS psku ON ps.uid = psku.product_style_uid")

                val constraints = StringBuilder("")

                val title = filter?.title
                if (title != null) {
                    // Each filter adds WHERE the first time and AND after that. Its parameter is
                    // pushed after the source value pushed above, in the same order as the
                    // placeholders, which keeps params aligned with the SQL.
                    constraints.append(if (constraints.isNotEmpty()) " AND" else " WHERE")
                    constraints.append(" pw.uid = ?")
                    param(params, title)
                }
                val mediaUrl = filter?.mediaUrl
                if (mediaUrl != null) {
                    constraints.append(if (constraints.isNotEmpty()) " AND" else " WHERE")
                    constraints.append(" psku.sku_uid = ?")
                    param(params, mediaUrl)
                }
                val regionCode = filter?.regionCode
                if (regionCode != null) {
                    constraints.append(if (constraints.isNotEmpty()) " AND" else " WHERE")
                    constraints.append(" psku.product_uid = ?")
                    param(params, regionCode)
                }

                innerSelect.append(constraints)
                innerSelect.toString()
            }

            // Construct SQL which will link, using a UNION, multiple SELECT statements,
            // one for each data source whose database is the main one or could be attached.
            val selectDistinct = StringBuilder("SELECT DISTINCT uid FROM (")
            // The lambda appends to the shared params list on every call, so placeholders repeat
            // per source. For example, with Static and Local both reachable and only a title
            // filter set, params becomes [Static value, title, Local value, title].
            val selects = mutableListOf<String>()
            for (s in sources) {
                val alias: String
                // A source other than the primary one is queried only if its database exists and
                // attaches successfully. Otherwise it is left out of the union.
                if (source != s) {
                    val attachDB = context?.getDatabase(s, scope)
                    if (attachDB == null || !database.attach(attachDB))
                        continue
                    alias = attachDB.alias
                } else {
                    // The primary database is addressed through SQLite's main schema name.
                    alias = "main"
                }
                param(selects, sourceSelect(alias, s))
            }
            selectDistinct.append(selects.joinToString(" UNION "))
            selectDistinct.append(')')
            // This outer builder holds only the sort clause, because the filter constraints were
            // added inside each inner SELECT.
            selectDistinct.append(constraints)

            database.query(selectDistinct.toString(), params)
        }
    }

    /**
     * Hydrating first makes the REPLACE below write the stored values for fields that were never
     * read, instead of overwriting them with nulls. Writes always go to the Local region database,
     * whatever source the object came from. If that database is missing, the call does nothing.
     */
    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val database: SqliteDB? = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region)

        if (database != null) {
            if (delete)
                database.execute("DELETE FROM main.${_tableName} WHERE uid = ?", uid)
            else {
                val params = mutableListOf<Any?>()
                param(params, uid)
                // The parameters must be pushed in the same order as the column list of the
                // REPLACE statement, starting with uid.
                param(params, this._productWWMTUid)
                param(params, this._mediaString)
                param(params, this._mediaCopyString)
                param(params, this._posterImageString)
                param(params, this._imageAltText)
                param(params, this._displayOrder)
                param(params, this._isMediaVideo)
                database.execute("REPLACE INTO main.$_tableName (uid, product_wwmt_uid, media_URL, " +
                                              "media_copy, poster_image_url, image_alt_text, " +
                                              "display_order, is_media_video" +
                                             ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                                 params
                )
            }
        }
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        // Returns true when a row with this uid exists in the main schema of the given database.
        return db.queryString("SELECT uid FROM main.$_tableName WHERE uid = ?", uid) != null
    }

    /**
     * Returns false only when no database is available. A missing row still returns true and
     * leaves the fields unchanged.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this)
        if (db == null) return false
        val query = db.query("SELECT media_url as mediaUrl, media_copy as mediaCopy, " +
                                                  "poster_image_url as posterImageUrl, image_alt_text as imageAltText, " +
                                                  "is_media_video as isMediaVideo, display_order as displayOrder, " +
                                                  "product_wwmt_uid as productWWMTUid " +
                                 "FROM main.$_tableName WHERE uid = ?", uid)
        if (query.next()) {
            // Column indexes follow the order of the SELECT list, so reordering the query means
            // reordering these reads.
            _mediaString = query.getString(0)
            _mediaCopyString = query.getString(1)
            _posterImageString = query.getString(2)
            _imageAltText = query.getString(3)
            _isMediaVideo = query.getBoolean(4)
            _displayOrder = query.getInt(5)
            _productWWMTUid = query.getString(6)
        }
        query.close()
        return true
    }

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)
    constructor(contextBearer: DataObject?) : super(contextBearer)

    /**
     * Because of IF NOT EXISTS, calling this again does nothing. is_media_video defaults to 0, and
     * every other column defaults to NULL.
     */
    fun createTable(db: SqliteDB) {
        db.execute("""
        CREATE TABLE IF NOT EXISTS $_tableName (
            uid TEXT PRIMARY KEY,
            product_wwmt_uid TEXT DEFAULT NULL,
            media_URL TEXT DEFAULT NULL,
            media_copy TEXT DEFAULT NULL,
            poster_image_url TEXT DEFAULT NULL,
            image_alt_text TEXT DEFAULT NULL,
            display_order INTEGER DEFAULT NULL,
            is_media_video BOOLEAN DEFAULT 0
        )
        """)
    }

    companion object {
        /**
         * Every statement in this class uses this table name, including the alias-prefixed names
         * in queryResultSet.
         */
        private const val _tableName = "product_wwmt_media"
    }
}

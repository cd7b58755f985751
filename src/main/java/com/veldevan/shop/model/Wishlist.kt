/*
 * Maps one wishlist to one row of the wishlist table and back. hydrate copies the row for uid into
 * the private fields. saveOrDelete either writes those fields back with REPLACE or deletes the row
 * together with its wishlist_item rows. queryResultSet builds a filtered, sorted query that
 * returns only uids. The private fields are the only in-memory state, so saveOrDelete calls
 * ensureHydrated before writing, because REPLACE writes every column from them. Every statement
 * targets main.wishlist, the table that createTable makes.
 */
package com.veldevan.shop.model

import app.gateway.TextUtils2
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.model.DataObjectSort.SortName
import java.util.Date

/**
 * Tag passed to Logger.e when queryResultSet meets a sort it does not handle.
 */
private val TAG = TextUtils2.getKotlinClassName(Wishlist::class.java)

class Wishlist : DataObject, IWishlist {

    // Nullable fields map to nullable columns, and a null value is written through REPLACE as SQL
    // NULL.
    private var serverUid: String? = null
    private var wishlistName: String? = null
    private var isShared: Boolean? = false
    private var isDefault: Boolean? = false
    private var dateAdded: Date? = null
    private var token: String? = null

    // A removed row stays in the table but is hidden by queryResultSet unless the filter's
    // isTaxable is true; only saveOrDelete(true) or deleteAll drop it.
    private var removed: Boolean = false
    // Set to the current time on the first save if still null, which satisfies the NOT NULL
    // timestamp column.
    private var timestamp: Date? = null
    private var synced: Boolean = false

    private val defaultName: String by lazy { Controller.instance.getString(R.string.my_favourites) }

    constructor(contextBearer: DataObject?) : super(contextBearer)
    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    override val sources: List<DataObjectSource> get() {
        return listOf(DataObjectSource.Local)
    }

    override val tableName get() = "wishlist"

    // Deletes every wishlist row, since WHERE 1 matches all, and then calls remove on a new
    // WishlistItem built with this object as its context bearer; that second call runs even when
    // no database is available.
    protected override fun deleteAll() {
        context?.getDatabaseFor(this)?.execute("DELETE FROM main.${tableName} WHERE 1")
        WishlistItem(this).remove()
    }

    // True when a row with this uid exists, because queryString gives null when no row matches.
    protected override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.${tableName} WHERE uid = ?", uid) != null
    }

    // Returns false only when no database is available; if the uid has no row it still returns
    // true and leaves the fields unchanged.
    protected override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        db.query("SELECT server_uid, wishlist_name, token, is_shared, is_default, date_added," +
                " removed, timestamp, synced FROM main.${tableName} WHERE uid = ?",
                uid).apply {
            if (next()) {
                // column++ reads index 0 to 8 in SELECT order, so adding or reordering a selected
                // column means reordering these reads too.
                var column = 0
                serverUid = getString(column++)
                wishlistName = getString(column++)
                token = getString(column++)
                isShared = getBoolean(column++)
                isDefault = getBoolean(column++)
                dateAdded = getDate(column++)
                removed = getBoolean(column++)
                timestamp = getDate(column++)
                synced = getBoolean(column++)
            }
            // Closes the result set whether or not a row was found.
            close()
        }
        return true
    }

    protected override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            db.execute("DELETE FROM main.${tableName} WHERE uid = ?", uid)
            // Deleting a wishlist also deletes its items by wishlist_uid, so no item row is left
            // pointing at a missing list.
            db.execute("DELETE FROM main.wishlist_item WHERE wishlist_uid = ?", uid)
        } else {
            if (timestamp == null) timestamp = Date()
            // REPLACE inserts a new row or overwrites the row with the same uid; the ten values
            // must follow the listed column order.
            db.execute("REPLACE INTO main.${tableName} (uid, server_uid, wishlist_name, token, is_shared," +
                    " is_default, date_added, removed, timestamp, synced) VALUES (?, ?, ?, ?, ?," +
                    " ?, ?, ?, ?, ?)",
                    uid, serverUid, wishlistName, token, isShared, isDefault, dateAdded, removed, timestamp, synced)
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return Wishlist(context, uid, source)
    }

    // With no database this returns an empty result set. Each non-null filter property adds one
    // condition, with WHERE before the first and AND before later ones, and its value goes into
    // params in the same order as the placeholders. For example, emailDomain a and inStockOnly b
    // give " WHERE w.uid != ? AND w.is_default = ?" with params [a, b].
    protected override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val from = "FROM main.${tableName} AS w"
        var join = ""
        val whereClause = StringBuilder()
        var groupby = ""
        var orderby = ""
        val params = ArrayList<Any?>()

        if (filter != null) {
            filter.emailDomain?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix w.uid != ?")
                params.add(it)
            }

            filter.imageType?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                // The value is bound to LIKE as given, so any % or _ wildcards must already be
                // part of it.
                whereClause.append("$wherePrefix w.wishlist_name LIKE ?")
                params.add(it)
            }

            filter.hasImage?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix w.is_shared = ?")
                params.add(it)
            }

            filter.inStockOnly?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix w.is_default = ?")
                params.add(it)
            }
            filter.isGiftCard?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix w.synced = ?")
                params.add(it)
            }

            filter.nameStartsWith?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix w.server_uid = ?")
                params.add(it)
            }

            filter.jobType?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix w.token = ?")
                params.add(it)
            }
        }

        // Unless isTaxable is true, removed rows are excluded; with a null filter this is the only
        // clause: " WHERE w.removed = ?" with param false.
        if (filter == null || !filter.isTaxable) {
            val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
            whereClause.append("$wherePrefix w.removed = ?")
            params.add(false)
        }

        // direction is pasted into the SQL text. With a null sort there is no ORDER BY, so rows
        // come back in SQLite's own order.
        var direction = ""
        if (sort != null) {
            direction = sort.direction.value

            // Date sorts join the items so a wishlist can be ordered by its items' dates
            when (sort.name) {

                // Default lists sort first in the chosen direction, then item date, then list
                // date, with uid as a final tiebreaker so the order is stable.
                SortName.DateAdded -> {
                    join = " LEFT JOIN main.wishlist_item AS wi ON w.uid = wi.wishlist_uid"
                    groupby = " GROUP BY w.uid"
                    orderby = " ORDER BY w.is_default $direction, wi.date_added $direction" +
                            ", w.date_added $direction, w.uid"
                }

                // MAX over the joined items orders each list by its newest item. A list with no
                // items gets NULL, which SQLite places first in ascending order, and w.date_added
                // and uid break ties.
                SortName.DateLastAdded -> {
                    join = " LEFT JOIN main.wishlist_item AS wi ON w.uid = wi.wishlist_uid"
                    groupby = " GROUP BY w.uid"
                    orderby = " ORDER BY MAX(wi.date_added) $direction, w.date_added $direction, w.uid"
                }

                SortName.Name -> orderby = " ORDER BY w.wishlist_name $direction, w.uid"

                else -> {
                    // An unsupported sort is logged and the query still runs, without ORDER BY.
                    Logger.e(TAG, "$sort is not supported")
                }
            }
        }

        // Each fragment starts with a space, so plain concatenation yields valid SQL; DISTINCT and
        // GROUP BY collapse the duplicate rows that the item join creates.
        return db.query("SELECT DISTINCT w.uid $from$join$whereClause$groupby$orderby", params)
    }

    fun createTable(db: SqliteDB) {
        // The table is created only if it is missing, so an existing table keeps its columns
        // unchanged.
        if (!db.tableExists(tableName)) {
            db.execute("CREATE TABLE wishlist (" +
                    "uid TEXT PRIMARY KEY, " +
                    "server_uid TEXT DEFAULT NULL, " +
                    "wishlist_name TEXT, " +
                    "token TEXT DEFAULT NULL, " +
                    "is_shared BOOLEAN DEFAULT 0, " +
                    "is_default BOOLEAN DEFAULT 0, " +
                    "date_added DATETIME DEFAULT NULL, " +
                    "removed BOOLEAN DEFAULT 0, " +
                    "timestamp TIME NOT NULL, " +
                    "synced BOOLEAN DEFAULT 0)")
        }

        // IF NOT EXISTS makes the index safe to run on every call; NOCASE makes the index match
        // name comparisons that ignore case.
        db.execute("CREATE INDEX IF NOT EXISTS wishlist_name_index ON wishlist (wishlist_name COLLATE NOCASE)")
    }
}

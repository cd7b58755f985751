/*
 * Represents a region-scoped CMS content source read from the static cms_content_source table,
 * holding an API token, a preview token and a space id. The getters call ensureHydrated, which
 * loads all three columns for this uid in one query through hydrate. queryResultSet lists every
 * uid in the table and ignores the filter and sort it receives.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class CMSContentSource : DataObject {

    private var _apiToken: String? = null
    val apiToken: String?
        get() {
            ensureHydrated()
            return _apiToken
        }

    private var _apiTokenPreview: String? = null
    val apiTokenPreview: String?
        get() {
            ensureHydrated()
            return _apiTokenPreview
        }

    private var _spaceId: String? = null
    val spaceId: String?
        get() {
            ensureHydrated()
            return _spaceId
        }

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(dataObject: DataObject? = null) : super(dataObject)

    override val tableName: String
        get() = "cms_content_source"

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Static)

    override fun exists(sqliteDB: SqliteDB, uid: String): Boolean {
        val existingUid =
            sqliteDB.queryString(
                "SELECT uid FROM main.${tableName} WHERE uid = ?",
                uid
            )

        return (existingUid != null)
    }

    /**
     * Returns false only when no database is available; a uid without a row still returns true and
     * leaves the fields as they were.
     */
    override fun hydrate(): Boolean {
        val sqliteDB = context?.getDatabaseFor(this)

        if ((sqliteDB == null)) {
            return false
        }

        val sql =
            "SELECT api_token, api_token_preview, space_id FROM main.${tableName} WHERE uid = ?"
        val res = sqliteDB.query(sql, uid)
        if (res.next()) { // only one row expected if found
            _apiToken = res.getString(0)
            _apiTokenPreview = res.getString(1)
            _spaceId = res.getString(2)
        }
        res.close()

        return true
    }

    override fun create2(
        context: ModelContext?,
        uid: String,
        fromSource: DataObjectSource?
    ): DataObject {
        return CMSContentSource(context, uid, fromSource)
    }

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): SqliteResultSet {
        val sqliteDB = context?.getDatabaseFor(this)

        if (sqliteDB == null) {
            return SqliteResultSet()
        }

        // No WHERE or ORDER BY clause is built, so every source is returned in no defined order.
        return sqliteDB.query("SELECT cs.uid FROM main.$tableName as cs")
    }

    companion object
}

/*
 * Maps one fabric row of the region-scoped product_fabric table, read from the Static and Local
 * sources, to an object whose name and description load on demand. hydrate fills those fields from
 * whichever database the context picks for this object, and saveOrDelete writes or removes the row
 * only in the Local region database. getPurposes separately reads ordered purpose descriptions
 * from the region database and caches them. queryResultSet lists the uids of fabrics linked to
 * product styles by running one SELECT per source over attached databases and joining them with
 * UNION, and createTables sets up the fabric, purpose and style link tables those queries read.
 */
package com.veldevan.shop.model

import android.text.TextUtils
import app.gateway.TextUtils2
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.kernel.StringUtil
import java.util.Locale

private val TAG: String = TextUtils2.getKotlinClassName(ProductFabric::class.java)

class ProductFabric : DataObject {
    constructor(context: ModelContext?, uid: String, dataObjectSource: DataObjectSource?) : super(
        context,
        uid,
        dataObjectSource
    )

    constructor(inheritTransientContextFrom: DataObject?) : super(inheritTransientContextFrom)

    private var name: String? = null
    private var description: String? = null

    override val tableName: String
        get() = "product_fabric"
    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource> get() {
        return listOf(
            DataObjectSource.Static,
            DataObjectSource.Local
        )
    }

    // Looks only in the main schema of the given database, so a row that exists only in an
    // attached database counts as missing.
    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.product_fabric WHERE uid = ?", uid) != null
    }

    // Returns false only when the context supplies no database; if no row matches, name and
    // description keep their current values and true is still returned.
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        val results = db.query("SELECT name, description FROM product_fabric WHERE uid = ?", uid)
        if (results.next()) {
            name = results.getString(results.getColumnIndex("name"))
            description = results.getString(results.getColumnIndex("description"))
        }
        results.close()

        return true
    }

    // Loaded lazily from the region database on first access.
    private var purposesList: ArrayList<String>? = null

    fun getPurposes(): ArrayList<String> {
        // The first call caches its result even when regionDB is null, so an object read before
        // that database exists keeps an empty list for its lifetime.
        if (purposesList == null) {
            val purposes = ArrayList<String>()
            val db = context?.regionDB
            if (db != null) {
                val results = db.query(
                    TextUtils2.concatFourStrings(
                        "SELECT description FROM product_fabric_purpose AS pfp",
                        " JOIN product_fabric_product_fabric_purpose AS pfpfp ON pfp.uid = pfpfp.product_fabric_purpose_uid",
                        " WHERE pfpfp.product_fabric_uid = ?",
                        " ORDER BY pfpfp.display_order ASC, pfp.uid"
                    ),
                    uid
                )
                while (results.next()) {
                    val purpose = results.getString(0)
                    // Skips null and empty descriptions, so the list holds only text that can be
                    // shown.
                    if (!TextUtils.isEmpty(purpose) && purpose != null) {
                        purposes.add(purpose)
                    }
                }
                results.close()
            }
            purposesList = purposes
        }
        return purposesList!!
    }

    fun getDescriptionOrNull(): String? {
        // Hydrates first so the field reflects the stored row; the result is null when no row
        // matched or the column is NULL.
        ensureHydrated()
        return description
    }

    // IF NOT EXISTS makes every statement a no-op on later calls; each link table keys on both
    // uids, so a pair is stored once and display_order carries its position.
    fun createTables(db: SqliteDB) {
        db.execute("CREATE TABLE IF NOT EXISTS product_fabric (uid TEXT PRIMARY KEY NOT NULL,name TEXT,name_nocase TEXT,description TEXT)")
        db.execute("CREATE TABLE IF NOT EXISTS product_fabric_purpose (uid TEXT PRIMARY KEY NOT NULL,description TEXT)")
        db.execute("CREATE TABLE IF NOT EXISTS product_fabric_product_fabric_purpose ( product_fabric_uid TEXT NOT NULL REFERENCES product_fabric(uid), product_fabric_purpose_uid TEXT NOT NULL REFERENCES product_fabric_purpose(uid), display_order INTEGER,PRIMARY KEY(product_fabric_uid,product_fabric_purpose_uid))")
        db.execute("CREATE TABLE IF NOT EXISTS product_style_product_fabric (  product_style_uid TEXT NOT NULL REFERENCES product_style(uid),  product_fabric_uid TEXT NOT NULL REFERENCES product_fabric(uid),  display_order INTEGER,  PRIMARY KEY(product_style_uid,product_fabric_uid))")
        db.execute("CREATE TABLE IF NOT EXISTS product_style_product_feature (product_style_uid TEXT NOT NULL REFERENCES product_style(uid),product_feature_uid TEXT NOT NULL REFERENCES product_feature(uid),display_order INTEGER,PRIMARY KEY(product_style_uid,product_feature_uid))")
    }

    override fun saveOrDelete(delete: Boolean) {
        // Hydrating before the write keeps REPLACE from overwriting the stored name and
        // description with fields that were never loaded.
        ensureHydrated()

        // Writes go only to the Local region database; if the context has none, the call does
        // nothing.
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return

        if (delete) {
            db.execute("DELETE FROM main.product_fabric WHERE uid = ?", uid)
        } else {
            val sql =
                TextUtils2.concatThreeStrings("REPLACE INTO main.", "product_fabric", " (uid, name, name_nocase, description) VALUES (?, ?, ?, ?)")
            val args = ArrayList<Any?>()

            args.add(uid)
            args.add(name)
            // name_nocase holds a Locale.ROOT lowercase copy, so case-insensitive lookups do not
            // depend on the device locale; a null name stores null.
            args.add(name?.lowercase(Locale.ROOT))
            args.add(description)

            db.execute(sql, args)
        }
    }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return ProductFabric(context, uid, source)
    }

    override fun queryResultSet(
        dataObjectFilter: DataObjectFilter?,
        dataObjectSort: DataObjectSort?
    ): SqliteResultSet {
        val scope = DataObjectScope.Region
        val context = context
        // The first listed source, Static, owns the database every query runs on; the other
        // sources are attached to it.
        val primarySource = sources[0]
        val sourceDB = context?.getDatabase(primarySource, scope)

        sourceDB ?: return SqliteResultSet()

        val args: ArrayList<Any?> = arrayListOf()
        var selectColumns = ""

        var orderBy = ""

        dataObjectSort?.let {
            val dirString = it.direction.value
            when (it.name) {
                DataObjectSort.SortName.DisplayOrder -> {
                    // Selecting display_order and uid as columns 2 and 3 lets ORDER BY use
                    // positions, which apply across UNION branches; the clause becomes ORDER BY 2,
                    // then the direction value, then 3, so ties fall back to uid.
                    selectColumns = ", pspf.display_order, pf.uid"
                    orderBy = TextUtils2.concatFourStrings(orderBy, " ORDER BY 2 ",
                        dirString, ", 3")
                }
                else -> {
                    // Any other sort name is only logged, and the union is returned with no ORDER
                    // BY.
                    Logger.e(TAG, it.name.toString() + " is not supported")
                }
            }
        }

        // One SELECT per source; other sources' databases are attached to the first one.
        val queries = arrayListOf<String>()
        for (source in sources) {
            val srcDB: String
            if (primarySource != source) {
                val tmpDB = context!!.getDatabase(source, scope)
                // A source whose database is missing or fails to attach is skipped along with its
                // arguments, so placeholders and args stay in step.
                if (tmpDB == null || !sourceDB.attach(tmpDB)) {
                    continue
                }
                srcDB = tmpDB.alias
            } else {
                srcDB = "main"
            }
            val query = "SELECT uid$selectColumns FROM $srcDB.$tableName AS pf" +
                " JOIN $srcDB.product_style_product_fabric AS pspf ON pf.uid = pspf.product_fabric_uid"

            var where = ""
            if (dataObjectFilter != null) {
                var appendWord = " AND "
                // A non-empty pageSize is bound as the style uid; an empty one matches links whose
                // product_style_uid is NULL. With no filter at all, there is no WHERE clause and
                // every fabric linked to any style row is returned.
                if (!TextUtils.isEmpty(dataObjectFilter.pageSize)) {
                    where = where + (if (!TextUtils.isEmpty(where)) " AND " else " WHERE ") + " pspf.product_style_uid = ?"
                    // Arguments are added per branch because each SELECT has its own placeholder;
                    // with both Static and Local present and pageSize set, args holds that value
                    // twice.
                    args.add(dataObjectFilter.pageSize)
                } else {
                    where = where + (if (!TextUtils.isEmpty(where)) " AND " else " WHERE ") + " pspf.product_style_uid IS NULL"
                }

                if (dataObjectFilter.jobId != null) {
                    if (TextUtils.isEmpty(where)) {
                        appendWord = " WHERE "
                    }
                    where += "$appendWord pc.gender_uid = ?"
                    args.add(dataObjectFilter.jobId)
                }
            }
            queries.add(query + where)
        }
        // UNION also drops duplicate rows, so a fabric present in both sources with equal columns
        // appears once, and the appended orderBy sorts the whole union.
        val finalQuery = StringUtil.join(queries, " UNION ") + orderBy
        return sourceDB.query(finalQuery, args)
    }
}

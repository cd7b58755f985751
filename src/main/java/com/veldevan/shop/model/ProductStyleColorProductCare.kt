/*
 * Maps rows of a join table that links product style colors to product care entries onto data
 * objects. Each object's UID is the two foreign keys joined by ":::". queryResultSet builds one
 * SELECT per source database, attaching each non-preferred database to the preferred one, and
 * combines the SELECTs with UNION; queryList turns each row into an object obtained through
 * getOrCreate. hydrate splits the UID back into its two keys and loads display_order. saveOrDelete
 * writes to the local region database using those keys.
 */
package com.veldevan.shop.model

import android.text.TextUtils
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.kernel.StringUtil

class ProductStyleColorProductCare : DataObject {

    constructor(contextBearer: DataObject?) : super(contextBearer)
    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)

    companion object

    /**
     * The composite primary key allows only one row per style color and care pair, and
     * display_order may be null.
     */
    fun createTable(db: SqliteDB) {
        db.execute(
                """
                    CREATE TABLE IF NOT EXISTS ${tableName} (
                        product_style_color_uid TEXT NOT NULL REFERENCES product_style_color(uid),
                        product_care_uid TEXT NOT NULL REFERENCES product_care(uid),
                        display_order INTEGER,
                        PRIMARY KEY(product_style_color_uid,product_care_uid)
                    )
        """.trimIndent()
        )
    }

    private var productStyleColorUid: String? = null
    private var productCareUid: String? = null
    private var displayOrder: Int? = null

    // A valid UID is "<product style color UID>:::<product care UID>" with both parts non-empty
    private fun checkUIDValid(uidTokens: List<String>, uid: String): Boolean {
        // Splitting on ":::" turns "a:::b" into [a, b], which passes; "a:::b:::c" gives three
        // tokens and "a" gives one, so both fail, as do empty parts such as ":::b".
        if (uidTokens.size == 2
            && !uidTokens[0].isNullOrEmpty()
            && !uidTokens[1].isNullOrEmpty()
        ) {
            return true
        }
        // An empty UID splits into a single empty token and fails without a log entry; every other
        // failure is logged.
        if (uid.isNotEmpty()) {
            Logger.error("Unexpected UID: $uid")
        }
        return false
    }

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    override val tableName: String get() {
        return "product_style_color_product_care"
    }

    /**
     * Order matters: the first entry, Static, is the database queryResultSet queries from and
     * attaches the others to.
     */
    override val sources: MutableList<DataObjectSource> get() {
        return arrayListOf(DataObjectSource.Static, DataObjectSource.Local)
    }

    override fun create2(
        context: ModelContext?,
        uid: String,
        preferredSource: DataObjectSource?
    ): DataObject {
        return ProductStyleColorProductCare(context, uid, preferredSource)
    }

    override fun <T : DataObject> queryList(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): ArrayList<T> {
        // When a Default sort is applied, display_order arrives as a third column that this loop
        // ignores, so each object's displayOrder is left as it was.
        val resultSet = queryResultSet(filter, sort)
        val items = arrayListOf<T>()
        while (resultSet.next()) {
            val productStyleColorUid = resultSet.getString(0)
            val productCareUid = resultSet.getString(1)
            // Rows with a null key are skipped, so the list can be shorter than the result set.
            if (productStyleColorUid != null
                && productCareUid != null
            ) {
                (getOrCreate(
                    this,
                    "${productStyleColorUid}:::${productCareUid}", null
                ) as ProductStyleColorProductCare).apply {
                    // The keys are copied onto the object so that saveOrDelete can bind them
                    // directly.
                    this.productStyleColorUid = productStyleColorUid
                    this.productCareUid = productCareUid
                    if (ProductStyleColorProductCare::class.java.isAssignableFrom(ProductStyleColorProductCare::class.java)) {
                        @Suppress("UNCHECKED_CAST")
                        items.add(ProductStyleColorProductCare::class.java.cast(this) as T)
                    } else {
                        Logger.e(this@ProductStyleColorProductCare, "DataObject is not assignable to the defined class type.")
                    }
                }
            }
        }
        resultSet.close()
        return items
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val scope = scope
        val preferredSource = sources[0]
        val context = context
        // Without a context or a preferred database, an empty result set is returned, so queryList
        // yields an empty list.
        val preferredDb = context?.getDatabase(preferredSource, scope) ?: return SqliteResultSet()

        val parameters = mutableListOf<Any?>()
        val orderByFieldRow: String
        val orderByClause: String
        if (sort != null) {
            val direction = sort.direction.value
            // Only Default sorting is honoured: it adds display_order as the third selected column
            // and orders by that position, giving ORDER BY 3 followed by the direction's value.
            when (sort.name) {
                DataObjectSort.SortName.Default -> {
                    orderByClause = " ORDER BY 3 $direction"
                    orderByFieldRow = ", pscpc.display_order"
                }
                else -> {
                    orderByClause = ""
                    orderByFieldRow = ""
                    Logger.e(productCareName, "${sort.name} is not supported ")
                }
            }
        } else {
            orderByClause = ""
            orderByFieldRow = ""
        }
        val subQueries = arrayListOf<String>()
        for (source in sources) {
            // The preferred source is queried as main. Any other source is used through its alias
            // only if its database exists and attaches; otherwise that source is skipped with
            // continue.
            val databaseName = if (preferredSource != source) {
                context?.getDatabase(source, scope)
                    ?.takeIf { otherDb -> preferredDb.attach(otherDb) }
                    ?.alias ?: continue
            } else {
                "main"
            }

            val selectClause = "SELECT pscpc.product_style_color_uid, pscpc.product_care_uid$orderByFieldRow"

            val fromClause = " FROM $databaseName.${tableName} AS pscpc"

            val joinClause = " JOIN $databaseName.product_style_color AS psc" +
                    " ON psc.uid = pscpc.product_style_color_uid"

            var medium = ""
            // Each UNION branch has its own placeholder, so the UID is appended once per branch;
            // with both sources present the parameters are [uid, uid].
            if (filter?.productStyleColorUid != null) {
                medium += "${if (TextUtils.isEmpty(medium)) " WHERE" else " AND"} pscpc.product_style_color_uid = ?"
                addToList(parameters, filter.productStyleColorUid)
            }

            addToList(subQueries, "$selectClause$fromClause$joinClause$medium")
        }

        // UNION drops rows that are identical across sources, and the ORDER BY applies to the
        // combined result.
        return preferredDb.query("${StringUtil.join(subQueries, " UNION ")}$orderByClause", parameters)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        // Only the given database's main schema is checked, not attached sources.
        val split = uid.split(":::")
        if (!checkUIDValid(split, uid)) {
            return false
        }

        val selectClause = "SELECT 1"

        val fromClause = " FROM main.${tableName}"

        val whereClause = " WHERE product_style_color_uid = ? AND product_care_uid = ?"

        val value = db.queryString(
            "$selectClause$fromClause$whereClause",
            split[0], split[1]
        )
        return value != null
    }

    override fun hydrate(): Boolean {
        val preferredDb = context?.getDatabaseFor(this) ?: return false
        val uidTokens = uid.split(":::")
        if (!checkUIDValid(uidTokens, uid)) {
            return false
        }
        // The keys come from the UID even when no row exists, and true is still returned in that
        // case.
        productStyleColorUid = uidTokens[0]
        productCareUid = uidTokens[1]

        val selectClause = "SELECT display_order"

        val fromClause = " FROM main.${tableName}"

        val whereClause = " WHERE product_style_color_uid = ? AND product_care_uid = ?"

        val resultSet = preferredDb.query(
            "$selectClause$fromClause$whereClause",
            productStyleColorUid, productCareUid
        )

        // With no matching row, displayOrder keeps its previous value.
        if (resultSet.next()) {
            displayOrder = resultSet.getInt(0)
        }
        resultSet.close()
        return true
    }

    override fun saveOrDelete(isDelete: Boolean) {
        ensureHydrated()
        // Writes always target the local region database, whichever source the object was read
        // from; without a context nothing happens.
        val writableDb =
            context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (isDelete) {
            // An invalid UID turns delete into a no-op apart from the log entry written by
            // checkUIDValid.
            if (checkUIDValid(uid.split(":::"), uid)) {

                val deleteClause = "DELETE"

                val fromClause = " FROM main.${tableName}"

                val whereClause = " WHERE product_style_color_uid = ? AND product_care_uid = ?"

                writableDb.execute(
                    "$deleteClause$fromClause$whereClause",
                    productStyleColorUid, productCareUid
                )
            }
        } else {

            // SQLite REPLACE overwrites any row with the same key pair, so saving twice updates
            // display_order instead of failing on the primary key.
            val insertClause = "REPLACE"

            val intoClause = " INTO main.${tableName}"

            val columnListClause =
                " (product_style_color_uid, product_care_uid, display_order)"

            val valuesClause = " VALUES (?, ?, ?)"

            writableDb.execute(
                "$insertClause$intoClause$columnListClause$valuesClause",
                productStyleColorUid,
                productCareUid,
                displayOrder
            )
        }
    }
}

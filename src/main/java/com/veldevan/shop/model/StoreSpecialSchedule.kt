/*
 * Reads special opening schedules for stores from the store_special_schedule_local_times table.
 * queryResultSet returns schedule uids only when special hours are enabled in Config. It filters
 * by store and by a single date condition, and can order by date. hydrate reads one schedule row
 * and parses its yyyy-MM-dd date.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class StoreSpecialSchedule : DataObject {
    override val tableName: String
        get() = "store_special_schedule_local_times"

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(
        context,
        uid,
        source
    ) {
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Static)

    /**
     * Creates a new formatter on each call, since SimpleDateFormat holds mutable state and is not
     * thread-safe. It uses the JVM default time zone.
     */
    private fun createDateFormat(): SimpleDateFormat {
        return SimpleDateFormat("yyyy-MM-dd", Locale("en_US_POSIX"))
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return StoreSpecialSchedule(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val context = context ?: return SqliteResultSet()
        val db = context.getDatabaseFor(this) ?: return SqliteResultSet()
        if (!Config.instance.isSpecialHoursEnabled()) return SqliteResultSet()

        val param: MutableList<Any?> = ArrayList()
        val select = StringBuilder("SELECT ssh.uid FROM main.$tableName AS ssh")
        val wheres = StringBuilder("")
        val orders = StringBuilder("")
        if (filter != null) {
            if (filter.shortName != null) {
                // The store clause is always the first one appended, so it can start with WHERE
                // without checking the buffer.
                wheres.append(" WHERE ssh.store_uid = ?")
                addQueryArgument(param, filter.shortName)
            }
            val orderDate = filter.orderDate
            val modifiedDate = filter.modifiedDate
            val startDate = filter.startDate
            // Only one date condition applies: orderDate wins over modifiedDate, which wins over
            // startDate. For example, with orderDate and startDate both set, only ssh.date >= the
            // formatted order date is added.
            if (orderDate != null) {
                wheres.append(if (wheres.length > 0) " AND" else " WHERE")
                wheres.append(" ssh.date >= ?")
                addQueryArgument(param, createDateFormat().format(orderDate))
            } else if (modifiedDate != null) {
                wheres.append(if (wheres.length > 0) " AND" else " WHERE")
                wheres.append(" ssh.date = ?")
                addQueryArgument(param, createDateFormat().format(modifiedDate))
            } else if (startDate != null) {
                wheres.append(if (wheres.length > 0) " AND" else " WHERE")
                wheres.append(" ssh.date = ?")
                // The start date is formatted as a UTC day
                val format = SimpleDateFormat("yyyy-MM-dd", Locale("en_US_POSIX"))
                // The other branches use the default zone, so when the default zone is not UTC,
                // the same instant may give a different day string here.
                format.timeZone = TimeZone.getTimeZone("UTC")
                addQueryArgument(param, format.format(startDate))
            }
        }
        if (sort != null) {
            val direction = sort.direction.value
            when (sort.name) {
                // The CreatedAt sort is mapped to the schedule's date column.
                DataObjectSort.SortName.CreatedAt -> orders.append(" ORDER BY ssh.date $direction")
                // Other sort orders are not supported and are ignored
                else -> "$sort is not supported"
            }
        }

        return db.query(select.toString() + wheres.toString() + orders.toString(), param)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString(
            "SELECT uid FROM main.$tableName WHERE uid = ?",
            uid
        ) != null
    }

    override fun hydrate(): Boolean {
        val context = context ?: return false
        val db = context.getDatabaseFor(this) ?: return false
        val rs2 = db.query(
            (("SELECT store_uid, description, date, open, close"
                    + " FROM main." + tableName)
                    + " WHERE uid = ?"), uid
        )
        if (rs2.next()) {
            val storeUid = rs2.getString(0)
            val desc = rs2.getString(1)
            // A null date column stays null through let, and a non-null value not in yyyy-MM-dd
            // form makes parse throw ParseException.
            val date = rs2.getString(2)?.let { createDateFormat().parse(it) }
            val open = rs2.getString(3)
            val close = rs2.getString(4)
        }
        // Returns true whether or not the uid matched a row.
        rs2.close()
        return true
    }
}

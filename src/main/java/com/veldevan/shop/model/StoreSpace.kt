/*
 * Maps rows of the store_space table. queryResultSet returns the uids of spaces, optionally
 * limited to one store and ordered by display_order. hydrate reads one space's descriptive text,
 * weekly opening times and two optional columns. Both get the database from the model context and
 * return an empty result set or false when it is missing, while exists queries the database it is
 * given.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class StoreSpace : DataObject {
    override val tableName: String
        get() = "store_space"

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

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return StoreSpace(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val context = context ?: return SqliteResultSet()
        val db = context.getDatabaseFor(this) ?: return SqliteResultSet()
        // Only one filter is handled, so wheres holds at most one clause, and filter.shortName is
        // bound as the store uid.
        val param: MutableList<Any?> = ArrayList()
        val wheres = StringBuilder("")
        val orders = StringBuilder("")

        if (filter != null) {
            if (filter.shortName != null) {
                wheres.append(if (wheres.length > 0) " AND" else " WHERE")
                wheres.append(" ss.store_uid = ?")
                param.add(filter.shortName)
            }
        }

        if (sort != null) {
            val direction = sort.direction.value
            when (sort.name) {
                // The direction string is concatenated into the SQL unquoted. For example,
                // DisplayOrder appends ORDER BY ss.display_order followed by sort.direction.value.
                DataObjectSort.SortName.DisplayOrder -> orders.append(" ORDER BY ss.display_order " + direction)
                // Other sort orders are not supported and are ignored
                else -> "$sort is not supported"
            }
        }
        return db.query(
            "SELECT ss.uid" +
                    " FROM main." + tableName + " AS ss" +
                    wheres.toString() +
                    orders.toString(), param
        )
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString(
            "SELECT uid FROM main.store_space WHERE uid = ?",
            uid
        ) != null
    }

    override fun hydrate(): Boolean {
        val context = context ?: return false
        val db = context.getDatabaseFor(this) ?: return false
        // about_html and booking_email are selected only when db.hasColumn reports them present;
        // otherwise a literal NULL takes their place. This way the result always has 22 columns
        // and indexes 20 and 21 stay valid on a table without those columns.
        val rs2 = db.query(
            ("SELECT store_uid, name, category_name, short_description, long_description, about"
                    + ", monday_open, monday_close, tuesday_open, tuesday_close"
                    + ", wednesday_open, wednesday_close, thursday_open, thursday_close"
                    + ", friday_open, friday_close, saturday_open, saturday_close"
                    + ", sunday_open, sunday_close"
                    + ", " + (if (!db.hasColumn("about_html", tableName)) "NULL" else "about_html")
                    + ", " + (if (!db.hasColumn("booking_email", tableName)) "NULL" else "booking_email")
                    + " FROM main." + tableName
                    + " WHERE uid = ?"), uid
        )
        if (rs2.next()) {
            val storeUid = rs2.getString(0)
            val name = rs2.getString(1)
            val categoryName = rs2.getString(2)
            val shortDescription = rs2.getString(3)
            val longDescription = rs2.getString(4)
            val about = rs2.getString(5)
            // Each TimetableDay pairs a day's open and close columns, which sit at consecutive
            // indexes from 6 and 7 (Monday) to 18 and 19 (Sunday).
            val monday = TimetableDay(rs2.getString(6), rs2.getString(7))
            val tuesday = TimetableDay(rs2.getString(8), rs2.getString(9))
            val wednesday = TimetableDay(rs2.getString(10), rs2.getString(11))
            val thursday = TimetableDay(rs2.getString(12), rs2.getString(13))
            val friday = TimetableDay(rs2.getString(14), rs2.getString(15))
            val saturday = TimetableDay(rs2.getString(16), rs2.getString(17))
            val sunday = TimetableDay(rs2.getString(18), rs2.getString(19))
            // TimetableWeek takes Sunday first although the selected columns start with Monday, so
            // the argument order differs from the column order.
            val timeline = TimetableWeek(sunday, monday, tuesday, wednesday, thursday, friday, saturday)
            val aboutHTML = rs2.getString(20)
            val bookingEmail = rs2.getString(21)
        }
        // Returns true whether or not a row matched; false comes only from a missing context or
        // database.
        rs2.close()
        return true
    }
}

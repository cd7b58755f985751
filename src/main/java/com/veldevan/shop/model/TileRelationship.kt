/*
 * Stores parent-to-child tile links in the tile_relationship SQLite table, each with an experience
 * UID and a display order. Getters and setters call ensureHydrated, which loads the row through
 * hydrate. Changes are written by persist, which leads to saveOrDelete on the Local region
 * database. create builds the uid from parent, child and experience, so the same triple reaches
 * the same object through getOrCreate. queryResultSet tries Local and then Static, and returns
 * rows from the first source whose filtered query finds any.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.CallingContext

/**
 * TileRelationship object contains data needed to map a parent tile to a child tile.
 */
class TileRelationship : DataObject {
    /**
     * Pairs each experience with the text form held in rawValue.
     */
    enum class Experience(val rawValue: String) {
        editorsCarousel("editors_carousel"),
        heroCarousel("hero_carousel"),
        ProductCarousel("product_carousel"),
        storyHub("story_hub")
    }

    /**
     * UID of parent Tile object
     */
    private var parentTileUid: String? = null

    /**
     * UID ofthe child Tile object
     */
    private var childTileUid: String? = null

    /**
     * Experience-Target of this Tile relationship
     */
    var experienceUid: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    /**
     * Stays null until hydrate loads it or setDisplayOrder sets it.
     */
    private var displayOrder: Int? = null

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)
    constructor(contextBearer: DataObject? = null) : super(contextBearer)

    override val tableName: String
        get() = "tile_relationship"

    /**
     * Creates the table only when it is missing, and never alters an existing one. Every column
     * except uid is NOT NULL, so a REPLACE that still has unset fields is rejected by SQLite.
     */
    fun createTable(db: SqliteDB) {
        if (!db.tableExists(tableName)) {
            db.execute(
                "CREATE TABLE $tableName (" +
                        "uid TEXT PRIMARY KEY, " +
                        "parent_tile_uid TEXT NOT NULL, " +
                        "child_tile_uid TEXT NOT NULL, " +
                        "experience_uid TEXT NOT NULL, " +
                        "display_order INTEGER NOT NULL"
                        + ")"
            )
        }
    }

    /**
     * Hydrates first so the comparison is made against the stored value. It returns true only when
     * the order changes, and only then persists and notifies; passing the same value writes
     * nothing.
     */
    fun setDisplayOrder(displayOrder: Int, context: CallingContext?): Boolean {
        ensureHydrated()
        return (this.displayOrder != displayOrder).also { modified ->
            if (modified) {
                this.displayOrder = displayOrder
                persist()
                DataObjectStatus.notifyStatus(this, context)
            }
        }
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local, DataObjectSource.Static)

    override fun deleteAll() {
        // Clears only the Local table, so rows in the Static database remain.
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        db.execute("DELETE FROM main.$tableName WHERE 1")
    }

    /**
     * Checks the database that is passed in, not the object's own context.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString(
            "SELECT uid FROM main.$tableName WHERE uid = ?",
            uid
        ) != null
    }

    /**
     * Returns false only when there is no database for its source; a missing row still returns
     * true and leaves the fields unset.
     */
    override fun hydrate(): Boolean {
        // Reads from the object's own source, or from Local when the source is null.
        context?.getDatabase(source ?: DataObjectSource.Local, DataObjectScope.Region)?.let { db ->
            val rs = db.rawQuery(
                "SELECT parent_tile_uid, child_tile_uid, experience_uid, display_order value" +
                        " FROM main.$tableName WHERE uid = ?", uid
            )
            if (rs.next()) {
                // Columns are read by position, so these indexes must follow the order of the
                // SELECT list.
                parentTileUid = rs.getString(0)
                childTileUid = rs.getString(1)
                experienceUid = rs.getString(2)
                displayOrder = rs.getInt(3)
            }
            rs.close()
        } ?: run {
            return false
        }
        return true
    }

    /**
     * Hydrates before writing so the REPLACE, which rewrites the whole row keyed on uid, does not
     * overwrite stored columns with unloaded nulls. It always writes to Local, whatever the
     * source.
     */
    override fun saveOrDelete(doDelete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (doDelete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
        } else {
            db.execute(
                "REPLACE INTO main.$tableName (uid, parent_tile_uid, child_tile_uid, experience_uid, display_order)" +
                        " VALUES (?, ?, ?, ?, ?)",
                uid, parentTileUid, childTileUid, experienceUid, displayOrder
            )
        }
    }

    /**
     * Factory that gives the base class a new TileRelationship for a given uid and source.
     */
    override fun create2(
        context: ModelContext?, uid: String, source: DataObjectSource?
    ): DataObject {
        return TileRelationship(context, uid, source)
    }

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): SqliteResultSet {
        // Sources are tried in order, Local then Static. A filter source limits the search to that
        // one source and is compared by identity.
        for (testSource in sources) {
            if (filter != null && filter.source != null && filter.source !== testSource) {
                continue
            }

            var order = ""
            var where = ""
            // A missing database ends the whole loop, so later sources are skipped and an empty
            // result is returned.
            val db = context?.getDatabase(testSource, DataObjectScope.Region) ?: break
            val binds: MutableList<Any?> = ArrayList()
            // The filter's query matches the child, zoneName matches the parent and description
            // matches the experience, all joined with AND. For example, query c1 with zoneName p1
            // gives " WHERE tr.child_tile_uid = ? AND tr.parent_tile_uid = ?" with binds [c1, p1].
            if (filter?.query != null) {
                where += (if (where.isNotEmpty()) " AND" else " WHERE") + " tr.child_tile_uid = ?"
                binds.add(filter.query)
            }
            if (filter?.zoneName != null) {
                where += (if (where.isNotEmpty()) " AND" else " WHERE") + " tr.parent_tile_uid = ?"
                binds.add(filter.zoneName)
            }
            if (filter?.description != null) {
                where += (if (where.isNotEmpty()) " AND" else " WHERE") + " tr.experience_uid = ?"
                binds.add(filter.description)
            }
            // Only the Attribute sort is handled; it orders by display_order and breaks ties on
            // uid. Any other sort is logged and the rows are left unordered.
            sort?.let { sorter: DataObjectSort ->
                val direction: String = sorter.direction.rawValue
                when (sorter.name) {
                    DataObjectSort.SortName.Attribute -> {
                        order += " ORDER BY tr.display_order $direction, tr.uid"
                    }

                    else -> Logger.e(this, "$sorter is not supported")
                }
            }
            val sql =
                "SELECT DISTINCT tr.uid FROM tile_relationship AS tr" + where + order

            // A probe query is run and closed to find out whether this source has rows. The query
            // is then run again so the caller gets a fresh cursor that has not been advanced.
            val rs = db.rawQuery(sql, binds)
            val hasRows = rs.next()
            rs.close()
            if (hasRows) {
                return db.rawQuery(sql, binds)
            }
        }
        // Returned when no source gives any rows.
        return SqliteResultSet()
    }

    /**
     * The uid joins the three keys with ":::", so p1, c1 and hero give "p1:::c1:::hero". The
     * fields are set only in memory, and nothing in this method writes them to the database.
     */
    fun create(
        parentTileUid: String, childUid: String, experienceUid: String,
        source: DataObjectSource?
    ): TileRelationship {
        val test = getOrCreate(
            this,
            "$parentTileUid:::$childUid:::$experienceUid",
            source
        )
        test.parentTileUid = parentTileUid
        test.childTileUid = childUid
        test.experienceUid = experienceUid
        return test
    }
}

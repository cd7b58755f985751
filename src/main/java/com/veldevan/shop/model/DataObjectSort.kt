/*
 * Describes how a query orders its rows: a sort name, a direction, and an optional location and
 * ordering list that only the four-argument constructor sets. SortDescriptor pairs a column
 * expression with an optional alias and direction. SortDirection supplies the ASC or DESC keyword
 * that query builders splice into ORDER BY clauses.
 */
package com.veldevan.shop.model

import android.location.Location

class DataObjectSort {
    val name: SortName
    val direction: SortDirection
    val fromLocation: Location?
    val orderArray: List<String>?

    constructor() {
        name = SortName.Default
        direction = SortDirection.ASCENDING
        fromLocation = null
        orderArray = null
    }

    constructor(name: SortName, direction: SortDirection) {
        this.name = name
        this.direction = direction
        fromLocation = null
        orderArray = null
    }

    constructor(name: SortName, direction: SortDirection, fromLocation: Location?, orderArray: List<String>?) {
        this.name = name
        this.direction = direction
        this.fromLocation = fromLocation
        this.orderArray = orderArray
    }

    /**
     * A column to sort by; expression yields select-list text, e.g. value "lower(name)" with alias
     * "n" gives "lower(name) as n", and with no alias just "lower(name)".
     */
    class SortDescriptor {
        val value: String
        val alias: String?
        val direction: SortDirection

        /**
         * Passing two strings picks this overload, which always sorts ascending.
         */
        constructor(value: String, alias: String) {
            this.value = value
            this.alias = alias
            direction = SortDirection.ASCENDING
        }

        constructor(value: String, direction: SortDirection) {
            this.value = value
            this.direction = direction
            alias = null
        }

        constructor(value: String, alias: String? = null, direction: SortDirection = SortDirection.ASCENDING) {
            this.value = value
            this.alias = alias
            this.direction = direction
        }

        val expression: String
            get() = if (alias != null) "$value as $alias" else value
    }

    /**
     * Some callers branch on the ordinal, so new names go at the end.
     */
    enum class SortName {
        Default, Date, Distance, ErrorCount, LastName, Name, Price,
        Attribute, Brand, Category, Count, CreateDate, CreatedAt, Custom, DESCRIPTION, DateAdded,
        DateLastAdded, DateTime, DbId, DisplayOrder, EventName, FirstName, HexColor, Hours, Id,
        IsRegional, LOCALE, LastChange, Latitude, Longitude, NAME_NATURAL, Order, Popularity, Position,
        PriceLower, ProductId, PublishedAt, Rating, SORT_ORDER, SaveDate, Slug, State, Timestamp,
        Title, UID, UUID, Uid, Unspecified, UpdatedAt, Url, VALUE_NUMERIC_FIRST, Value, Zone,
        ByAmount, Closest, Created, Featured, First, NameAscending, NameDescending, PriceAscending, PriceDescending, Relevance
    }

    enum class SortDirection(val rawValue: String) {
        ASCENDING("ASC"), DESCENDING("DESC");

        /**
         * value, sqlValue and toSql all return rawValue, so DESCENDING yields "DESC" through any
         * of them.
         */
        val value: String get() = rawValue

        val sqlValue: String get() = rawValue

        fun toSql(): String = rawValue
    }
}

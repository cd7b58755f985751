/*
 * Holds the region table name that Region's queries and existence check read.
 */
package com.veldevan.shop.model

private val tableName = "region"

fun getRegionTableName():String {
    return tableName
}

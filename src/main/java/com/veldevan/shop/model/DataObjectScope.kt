/*
 * Scope passed with a source to pick a data object's database.
 */
package com.veldevan.shop.model

enum class DataObjectScope(private val value: String) {
  App("app"), Region("region"), Store("store")
}

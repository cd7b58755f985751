/*
 * Holds modelTag, the simple class name of Model, as a top-level string.
 */
package com.veldevan.shop.model

val modelTag = Model::class.java.simpleName

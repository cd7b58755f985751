/*
 * Keeps TileRelationship's simple class name in a file-private value.
 */
package com.veldevan.shop.model

private val tileRelationshipClassName = TileRelationship::class.simpleName

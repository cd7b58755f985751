/*
 * Holds a file-private reference to the TileExperience class, reachable only within this file.
 */
package com.veldevan.shop.model

private val tileExperienceClass = TileExperience::class

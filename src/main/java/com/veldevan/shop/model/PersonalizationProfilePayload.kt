/*
 * Declares an empty interface that payload types can implement.
 */
package com.veldevan.shop.model

interface PersonalizationProfilePayload

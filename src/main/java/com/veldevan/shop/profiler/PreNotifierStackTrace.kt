/*
 * A marker interface with no members; SimpleEvent implements it.
 */
package com.veldevan.shop.profiler

interface PreNotifierStackTrace

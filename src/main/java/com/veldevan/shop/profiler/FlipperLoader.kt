/*
 * A singleton object declared with no members or behaviour.
 */
package com.veldevan.shop.profiler

object FlipperLoader

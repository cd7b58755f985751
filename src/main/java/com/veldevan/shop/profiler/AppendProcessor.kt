/*
 * Declares an event processor type with no members beyond the EventProcessor marker.
 */
package com.veldevan.shop.profiler

class AppendProcessor : EventProcessor

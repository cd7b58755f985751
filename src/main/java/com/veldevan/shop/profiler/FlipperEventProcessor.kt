/*
 * Declares an EventProcessor implementation whose body adds no members.
 */
package com.veldevan.shop.profiler

class FlipperEventProcessor : EventProcessor {

}

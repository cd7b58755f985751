/*
 * Declares an event-stream profiler that is also an event processor and adds no members.
 */
package com.veldevan.shop.profiler

class AuthActionProfiler : EventStreamProfiler(), EventProcessor

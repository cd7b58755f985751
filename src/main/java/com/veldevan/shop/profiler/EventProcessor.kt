/*
 * Marker interface with no members, implemented by the processor, profiler and composite event
 * types.
 */
package com.veldevan.shop.profiler

interface EventProcessor

package com.veldevan.shop.profiler

/**
 * The documentation of the profiler APIs.
 */
class Documentation private constructor()

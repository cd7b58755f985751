/*
 * Keeps one private instance of itself, created when its companion object initializes.
 */
package com.veldevan.shop.profiler

class ProfilerFlipperPlugin {
    companion object {
        private val instance = ProfilerFlipperPlugin()
    }
}

/*
 * Static debug flags, plus a one-time check for whether code runs under tests.
 */
package com.veldevan.kernel

class Debugger {

    companion object {
        private var isInitialized: Boolean = false
        public var isTesting = false

        public var isForced = false
        public var isEnabled: Boolean = false

        // JUnit on the classpath marks testing, unless Espresso is there too
        public fun detectTesting(): Boolean {
            // Detection runs only once, and later calls return the stored isTesting. JUnit present
            // with Espresso absent gives true. With both present, the result is false.
            if (!isInitialized) {
                try {
                    Class.forName("org.junit.Test")
                    isTesting = true
                } catch (ignored: ClassNotFoundException) {
                }

                try {
                    Class.forName("androidx.test.espresso.Espresso")
                    isTesting = false
                } catch (ignored: ClassNotFoundException) {
                }

                isInitialized = true
            }
            return isTesting
        }
    }
}

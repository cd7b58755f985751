/*
 * Holds only an empty companion object, a target for extensions.
 */
package com.veldevan.kernel

class AppErrorDomain {
    companion object
}

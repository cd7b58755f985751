/*
 * Holds only an empty companion object, so it defines no error codes.
 */
package com.veldevan.shop.util

class AppErrorCode {
    companion object {

    }
}

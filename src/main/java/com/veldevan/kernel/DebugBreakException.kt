/*
 * An Exception subclass with no message, cause or extra state.
 */
package com.veldevan.kernel

class DebugBreakException : Exception() {}

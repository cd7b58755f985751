/*
 * Models an outcome as either a Value or an Error, compared by content, with fold collapsing
 * either case into one result type.
 */
package com.selviren.mobile.sdk.a.params

/***
 * Util class that helps handling the sdk Results in the sdk
 */
sealed class Result<out E : Any?, out V : Any?> {
    class Value<out V>(val value: V) : Result<Nothing, V>() {
        override fun equals(other: Any?) = this === other || (other is Value<*> && value == other.value)
        /**
         * A null value hashes to 0 through Kotlin's nullable hashCode, matching equals, which
         * treats two null values as equal.
         */
        override fun hashCode() = value.hashCode()
        override fun toString(): String {
            return "Value(value=$value)"
        }
    }

    class Error<out E>(val error: E) : Result<E, Nothing>() {
        override fun equals(other: Any?) = this === other || (other is Error<*> && error == other.error)
        override fun hashCode() = error.hashCode()
        override fun toString(): String {
            return "Error(error=$error)"
        }
    }

    /**
     * For example, Value(3).fold({ -1 }, { it * 2 }) returns 6, and Error("x") with the same
     * lambdas returns -1.
     */
    fun <T> fold(errorOp: (E) -> T, valueOp: (V) -> T): T = when (this) {
        is Value -> valueOp(value)
        is Error -> errorOp(error)
    }

    /**
     * The empty companion lets extension functions be declared on Result itself.
     */
    companion object
}

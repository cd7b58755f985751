/*
 * Three validation outcomes, declared in order from success through uncertain to failure.
 */
package com.selviren.mobile.sdk.core.params

/**
 * Outcome of comparing a fetched asset with the cached one.
 */
internal enum class ValidationResult {
    SUCCESS,
    UNCERTAIN,
    FAILURE
}

/*
 * Models the Klarna step as one of four states: loading, success with a token, failure with a
 * possibly null AppError, or the feature turned off.
 */
package com.veldevan.shop.ui.adapter.checkout

import com.veldevan.kernel.AppError

sealed class KlarnaState {
  object Loading : KlarnaState()

  class Success(private val token: String) : KlarnaState() {
    fun getToken(): String = token

    /**
     * Value equality: two Success states holding the same token are equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Success) return false

      if (token != other.token) return false

      return true
    }

    override fun hashCode(): Int {
      return token.hashCode()
    }

    override fun toString(): String {
      return "Success(token=$token)"
    }
  }

  class Failed(private val error: AppError?) : KlarnaState() {
    fun getError(): AppError? = error

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Failed) return false

      if (error != other.error) return false

      return true
    }

    override fun hashCode(): Int {
      // A Failed with a null error hashes to 0, and any two such states compare equal.
      return error?.hashCode() ?: 0
    }

    override fun toString(): String {
      return "Failed(error=$error)"
    }
  }

  object FeatureDisabled : KlarnaState()
}

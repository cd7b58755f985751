package com.veldevan.shop.service

import android.content.Context
import com.veldevan.kernel.AppError
import com.veldevan.shop.model.DataObject

/**
 * Holds a token, result code and error between calls; every lifecycle hook is a no-op.
 */
internal class KlarnaService : IService {
    private var token: String? = null
    private var resultCode: String? = null
    private var error: AppError? = null

    /**
     * Clears all three fields together.
     */
    fun reset() {
        token = null
        resultCode = null
        error = null
    }

    fun setToken(token: String?) {
        this.token = token
    }

    fun getError(): AppError? {
        return error
    }

    fun getResultCode(): String? {
        return resultCode
    }

    fun getToken(): String? {
        return token
    }

    /**
     * Result code and error are always replaced together, and either may be null.
     */
    fun setResult(resultCode: String?, error: AppError?) {
        this.resultCode = resultCode
        this.error = error
    }

    override fun initialize(context: Context) {
    }

    override fun resume() {
    }

    override fun detach() {

    }

    override fun release2() {

    }

    override fun onDataChanged(changed: Boolean, contextBearer: DataObject) { }
    override fun pause() {}
    override fun start() {}

    companion object {
        /**
         * One shared instance, created on first access; lazy is synchronized by default.
         */
        val instance: KlarnaService by lazy { KlarnaService() }
    }
}

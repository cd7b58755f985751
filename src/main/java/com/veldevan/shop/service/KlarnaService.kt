/*
 * Keeps a token plus the last reported result code and error in one shared, lazily created
 * instance. Its IService lifecycle methods do nothing.
 */
package com.veldevan.shop.service

import android.content.Context
import com.veldevan.kernel.AppError
import com.veldevan.shop.model.DataObject

internal class KlarnaService : IService {
    /**
     * Writable from outside, whereas resultCode and error can only be written through result().
     */
    var token: String? = null
    var resultCode: String? = null
        private set
    var error: AppError? = null
        private set

    /**
     * Nulls the token as well as the result, unlike result(), which leaves the token unchanged.
     */
    fun clear() {
        token = null
        resultCode = null
        error = null
    }

    fun result(resultCode: String?, error: AppError?) {
        this.resultCode = resultCode
        this.error = error
    }

    override fun initialize(context: Context) {
    }

    override fun resume() {
    }

    override fun detach() {

    }

    override fun release() {

    }

    override fun onDataChanged(changed: Boolean, contextBearer: DataObject) { }
    override fun pause() {}
    override fun start() {}

    companion object {
        /**
         * The JvmName renames the getter, which would otherwise clash with getInstance() below on
         * the JVM; instanceLazy and getInstanceLazy() are handled the same way. All four accessors
         * return one object, created on first use by a synchronized lazy.
         */
        @get:JvmName("sharedInstance")
        val instance: KlarnaService by lazy { KlarnaService() }

        val instanceLazy: KlarnaService
            @JvmName("instanceLazy") get() = instance

        fun getInstanceLazy(): KlarnaService = instance

        fun getInstance(): KlarnaService = instance
    }
}

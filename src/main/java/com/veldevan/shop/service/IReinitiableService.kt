/*
 * Contract for services that can be set up again with a new Context.
 */
package com.veldevan.shop.service

import android.content.Context

internal interface IReinitiableService {
    fun reinitialize(context: Context)
}

/*
 * Declares a single callback that receives a Worklet whenever it changes.
 */
package com.veldevan.shop.ui.adapter

interface WorkletOwner {

    fun onWorkletChanged(worklet: Worklet)
}

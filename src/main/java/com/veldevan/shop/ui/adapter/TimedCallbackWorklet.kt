/*
 * Runs a callback once, on the main thread, when a target date arrives. Adding or resuming posts a
 * delayed message timed from the debug date override or from now, and pausing or removing cancels
 * it. On delivery the callback runs, the owner is notified and dropped, and fired blocks any later
 * run or schedule.
 */
package com.veldevan.shop.ui.adapter

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.veldevan.shop.model.Prefs
import java.util.Date

class TimedCallbackWorklet(private val id: Any, private val targetDate: Date, private val callback: () -> Unit) : Worklet {
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (!fired) {
                callback()
                getOwner()?.onWorkletChanged(this@TimedCallbackWorklet)
                owner = null
                fired = true
            }
        }
    }

    private var fired = false
    private var owner: WorkletOwner? = null

    private fun cancelCallback() {
        handler.removeMessages(0)
    }

    private fun scheduleCallback() {
        if (!fired) {
            val currentDate = Prefs.getInstance().debugDateTime ?: Date()
            val delay = targetDate.time - currentDate.time
            // A target in the past gives a negative delay, which is clamped to zero so the message
            // goes out at once.
            handler.sendEmptyMessageDelayed(0, if (delay > 0) delay else 0)
        }
    }

    override fun setOwner(owner: WorkletOwner?) {
        this.owner = owner
    }

    fun getOwner(): WorkletOwner? = owner

    override fun getId(): Any = id
    override fun onAdd() = scheduleCallback()
    override fun onPause() = cancelCallback()
    override fun onRemove() = cancelCallback()
    override fun onResume() = scheduleCallback()
}

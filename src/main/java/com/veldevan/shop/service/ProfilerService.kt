package com.veldevan.shop.service

import android.content.Context
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.profiler.AuthActionEvent
import com.veldevan.shop.profiler.Event
import com.veldevan.shop.profiler.Profiler
import java.lang.ref.WeakReference
import java.util.Deque
import java.util.HashMap
import java.util.LinkedList
import java.util.WeakHashMap

/*
 * Profiling service.
 */

class ProfilerService : IService {

    /**
     * Private state
     */

    private enum class State { Stopped, Started, Paused }

    /**
     * Only start() leaves Stopped; pause() and release() only switch between Started and Paused.
     */
    private var state = State.Stopped

    private val profilers: MutableMap<Any, Profiler> = HashMap()
    /**
     * Weak keys let an entry drop once its AuthAction is no longer strongly held elsewhere.
     */
    private val eventRefs: MutableMap<AuthAction, WeakReference<AuthActionEvent>> = WeakHashMap()
    private val profilerStack: Deque<Profiler> = LinkedList()

    private var stackTraces: MutableMap<String, Array<StackTraceElement>> = HashMap()

    /**
     * Profiler API
     */

    @Synchronized
    fun findProfiler(clazz: Class<*>): Profiler? {
        // Profiler lookup is disabled
        return null
    }

    @Synchronized
    fun <T : Event> checkEvent(event: T) : T {
        // Returns the same event unchanged, so a call can wrap an expression in place.
        return event
    }

    companion object {

        @Volatile
        private var profilerService: ProfilerService? = null

        @JvmStatic
        val instance : ProfilerService
            get() {
                // Created on first access and reused by every later call.
                if (ProfilerService.profilerService == null) {
                    ProfilerService.profilerService = ProfilerService()
                }
                return ProfilerService.profilerService!!
            }
    }

    /**
     * IService
     */

    override fun initialize(context: Context) {}

    override fun resume() {
        // Only a paused profiler goes back to Started; a stopped one stays stopped.
        if (state == State.Paused) state = State.Started
    }

    override fun detach() {}

    override fun release() {}

    override fun pause() {
        // Pausing has no effect unless the profiler is Started.
        if (state == State.Started) state = State.Paused
    }

    override fun start() {
        state = State.Started
    }

    override fun onDataChanged(changed: Boolean, contextBearer: DataObject) {
    }
}

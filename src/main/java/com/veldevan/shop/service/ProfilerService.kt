package com.veldevan.shop.service

import android.content.Context
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.AuthAction
import com.veldevan.kernel.Logger
import com.veldevan.shop.profiler.AuthActionEvent
import com.veldevan.shop.profiler.AuthActionProfiler
import com.veldevan.shop.profiler.Event
import com.veldevan.shop.profiler.EventType
import com.veldevan.shop.profiler.Profiler
import com.veldevan.shop.profiler.SimpleEvent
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

    /**
     * Records an event while the service runs: it goes to the verbose log.
     */
    fun recordEvent(event: Event) {
        if (state == State.Started) {
            Logger.v(TAG, event.toString())
        }
    }

    /**
     * A screen was created.
     */
    fun onCreate(instanceName: String) {
        recordEvent(SimpleEvent.create(EventType.ScreenModelUpdate, "created $instanceName"))
    }

    /**
     * Drops the profiler once its owner is done with it.
     */
    @Synchronized
    fun doneWithEvent(profilerId: String) {
        profilers.remove(profilerId)
    }

    /**
     * The profiler that times a view holder's bind, from its start to its end.
     */
    @Synchronized
    fun pushProfiler(profiler: Profiler) {
        profilerStack.push(profiler)
    }

    @Synchronized
    fun popProfiler(profiler: Profiler) {
        profilerStack.remove(profiler)
    }

    /**
     * Keeps the calling thread's stack while the service runs, so the next event on that thread
     * can be traced to the code that led to it.
     */
    @Synchronized
    private fun markThread() {
        if (state == State.Started) {
            val thread = Thread.currentThread()
            stackTraces[thread.name] = thread.stackTrace
        }
    }

    private val authActionProfiler: AuthActionProfiler by lazy { AuthActionProfiler() }

    companion object Default {
        private val TAG = ProfilerService::class.java.simpleName

        @Volatile
        private var sProfilerService: ProfilerService? = null

        @get:JvmName("instance")
        val instance : ProfilerService
            get() {
                // Created on first access and reused by every later call.
                if (sProfilerService == null) {
                    sProfilerService = ProfilerService()
                }
                return sProfilerService!!
            }

        @JvmStatic
        fun getInstance(): ProfilerService = instance

        /** The shared service, as Authority and the tile holders name it. */
        val profilerService: ProfilerService
            get() = instance

        /** Marks a point in the calling thread, e.g. around a notification. */
        @JvmStatic
        fun mark() {
            instance.markThread()
        }

        /** Marks the start of a database query in the calling thread. */
        @JvmStatic
        fun begin() {
            instance.markThread()
        }

        @JvmStatic
        fun logEvent(eventType: EventType) {
            instance.recordEvent(SimpleEvent.create(eventType, null))
        }

        fun getAuthActionProfiler(): AuthActionProfiler = instance.authActionProfiler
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

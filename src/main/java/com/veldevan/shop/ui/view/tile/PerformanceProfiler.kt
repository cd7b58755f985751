/*
 * Measures the cost of a bind. start snapshots System.nanoTime and the SqliteDB query and error
 * counters, and end records the differences as a BindEntry. Entries go into a list shared by every
 * instance, and each renders as one readable line through formatNanos. start must precede end on
 * the same instance, or the deltas mix two binds.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.kernel.SqliteDB
import com.veldevan.shop.model.ITile
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.Locale
import okhttp3.internal.toHexString

internal class PerformanceProfiler {
    private var startNanos: Long = 0
    private var startDbOps: Int = 0
    private var startMainThreadOps: Int = 0

    fun start() {
        startNanos = System.nanoTime()
        startDbOps = SqliteDB.getQueryCount()
        startMainThreadOps = SqliteDB.getErrorCount()
    }

    fun end(tile: ITile?) {
        val endNanos = System.nanoTime()
        val endDbOps = SqliteDB.getQueryCount()
        val endMainThreadOps = SqliteDB.getErrorCount()

        // The elapsed nanoseconds are narrowed to Int, which is the type formatNanos takes.
        bindEntries += BindEntry(
            (endNanos - startNanos).toInt(),
            endDbOps - startDbOps,
            endMainThreadOps - startMainThreadOps,
            tile
        )
    }

    private class BindEntry(val bindingTime: Int, private val dbOpCount: Int, private val mainThreadOpCount: Int, tile: ITile?) {
        /**
         * A weak reference keeps the entry from holding its tile in memory. Once the tile is
         * collected, toString prints tile = null.
         */
        private val tileRef = WeakReference<ITile?>(tile)

        override fun toString(): String {
            val entityDescription = tileRef.get()?.let {
                val stringBuilder = StringBuilder()

                stringBuilder.append(it.javaClass.simpleName)
                stringBuilder.append("(0x").append(it.hashCode().toHexString()).append(")")
                stringBuilder.append(", uid = ").append(it.uid)
                stringBuilder.append(", tileType = ").append(it.type2)
                if (!it.categoryId.isNullOrEmpty())
                    stringBuilder.append(", title = ").append(it.categoryId)

                stringBuilder.toString()
            }

            // For example, the output is "BindEntry: 1.5 ms, 2/5 DB ops, tile = ...", where 2 is
            // the error-count delta and 5 is the query-count delta.
            return StringBuilder()
                .append(PerformanceProfiler.BindEntry::class.java.simpleName).append(": ").append(formatNanos(bindingTime)).append(", ")
                .append(mainThreadOpCount).append('/').append(dbOpCount).append(" DB ops, ")
                .append("tile = ").append(entityDescription)
                .toString()
        }
    }

    companion object {
        /**
         * This list lives in the companion, so entries from all profilers gather here in the order
         * end was called.
         */
        private val bindEntries = ArrayList<BindEntry>()

        // Profiling is switched off: no profiler is handed out.
        fun forClass(clazz: Class<*>): PerformanceProfiler? {
            return null
        }
    }
}

private val numberFormat = NumberFormat.getNumberInstance(Locale.US)

fun formatNanos(nanos: Int): String {
    // Uses the largest unit the value reaches, with US separators. For example, 1,500,000 gives
    // 1.5 ms, 2,500 gives 2.5 μs and 999 gives 999 ns.
    return if (nanos >= 1000000)
        numberFormat.format(nanos.toFloat() / 1000000) + " ms"
    else if (nanos >= 1000)
        numberFormat.format(nanos.toFloat() / 1000) + " \u03bcs"
    else
        numberFormat.format(nanos) + " ns"
}

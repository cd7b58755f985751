/*
 * Text helpers for profiler output: a short stack frame label and a right-aligned duration with a
 * unit.
 */
package com.veldevan.shop.profiler

import java.text.NumberFormat
import java.util.Locale

private val numberFormat = NumberFormat.getNumberInstance(Locale.US)

fun formatStackFrame(element: StackTraceElement?): String? =
    element?.let {
        val className = it.className.split(".").last()
        "$className:${it.lineNumber}"
    }


fun formatDuration(l: Long): String =
    when {
        // Picks the largest unit the value reaches: 1_500_000 ns becomes "1.5 ms", left-padded
        // with spaces to 12 characters.
        l >= 1_000_000_000 -> "${numberFormat.format(l.toFloat() / 1_000_000_000)} s"
        l >= 1_000_000 -> "${numberFormat.format(l.toFloat() / 1_000_000)} ms"
        l >= 1_000 -> "${numberFormat.format(l.toFloat() / 1_000)} \u03bcs"
        else -> "${numberFormat.format(l)} ns"
    }.padStart(12)

package com.example.dashcam.player

import kotlin.ranges.coerceAtLeast

data class ClipSelection(val startMs: Long, val endMs: Long) {
    val lengthMs: Long get() = endMs - startMs
    val isRemainder: Boolean get() = lengthMs < 15000L

    val label: String
        get() = "${clipTimestamp(startMs)} – ${clipTimestamp(endMs)} · ${clipLength(lengthMs)}"

    companion object {
        fun at(positionMs: Long, durationMs: Long): ClipSelection? {
            if (durationMs <= 0L) return null
            val start = positionMs.coerceAtLeast(0L)
            if (start >= durationMs) return null
            // The window is 15 s, cut short at the recording's end. Start 50000 in a 60000 ms
            // recording gives end 60000, length 10000.
            val end = minOf(15000L, durationMs - start) + start
            return ClipSelection(start, end)
        }
    }
}

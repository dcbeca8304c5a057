/*
 * Picks a clip window from a playback position, capped at ClipPlanner.MAX_DURATION_MS and the
 * video's end, and labels it with start, end and length.
 */
package com.example.dashcam.player

import com.example.dashcam.clip.ClipPlanner
import java.util.Locale

data class ClipSelection(val startMs: Long, val endMs: Long) {
    val lengthMs: Long get() = endMs - startMs
    /**
     * True when shorter than the maximum, which at() yields only when the video ends first.
     */
    val isRemainder: Boolean get() = lengthMs < ClipPlanner.MAX_DURATION_MS

    val label: String
        get() = "${clipTimestamp(startMs)} – ${clipTimestamp(endMs)} · ${clipLength(lengthMs)}"

    companion object {
        fun at(positionMs: Long, durationMs: Long): ClipSelection? {
            if (durationMs <= 0L) return null
            val start = positionMs.coerceAtLeast(0L)
            if (start >= durationMs) return null
            // Clamps to the video's end: at position 8000 of a 10000 ms video, end is at most
            // 10000.
            val end = minOf(ClipPlanner.MAX_DURATION_MS, durationMs - start) + start
            return ClipSelection(start, end)
        }
    }
}

fun clipTimestamp(milliseconds: Long): String {
    // Truncates to tenths: 3725400 ms prints 1:02:05.4 and 65300 ms prints 01:05.3.
    val totalTenths = milliseconds.coerceAtLeast(0L) / 100
    val tenths = totalTenths % 10
    val seconds = totalTenths / 10
    return if (seconds >= 3600) {
        String.format(
            Locale.US,
            "%d:%02d:%02d.%d",
            seconds / 3600,
            (seconds / 60) % 60,
            seconds % 60,
            tenths
        )
    } else {
        String.format(Locale.US, "%02d:%02d.%d", seconds / 60, seconds % 60, tenths)
    }
}

fun clipLength(milliseconds: Long): String =
    String.format(Locale.US, "%.1f s", milliseconds.coerceAtLeast(0L) / 1000.0)

@file:JvmName("ClipSelectionKt")

package com.example.dashcam.player

import java.util.Locale

import kotlin.ranges.coerceAtLeast

fun clipTimestamp(milliseconds: Long): String {
    // Truncates to tenths, and negatives count as zero. 3725450 ms gives 37254 tenths, shown as
    // 1:02:05.4.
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

/**
 * Locale.US keeps a dot as the decimal separator. 12345 gives "12.3 s".
 */
fun clipLength(milliseconds: Long): String =
    String.format(Locale.US, "%.1f s", milliseconds.coerceAtLeast(0L) / 1000.0)

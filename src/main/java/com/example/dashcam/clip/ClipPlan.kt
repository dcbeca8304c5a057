package com.example.dashcam.clip

data class ClipPlan(val startMs: Long, val endMs: Long) {
    val durationMs: Long get() = endMs - startMs
}

object ClipPlanner {
    /** A clip is at most 15 s long, like the player's selection window. */
    const val MAX_DURATION_MS = 15_000L

    /** Throws IllegalArgumentException, with a message for the user, for a window that can't be exported. */
    fun plan(startMs: Long, durationMs: Long): ClipPlan {
        require(startMs >= 0L) { "Choose a start position inside the video." }
        require(durationMs in 1L..MAX_DURATION_MS) { "Choose a clip of up to 15 seconds." }
        return ClipPlan(startMs, startMs + durationMs)
    }
}

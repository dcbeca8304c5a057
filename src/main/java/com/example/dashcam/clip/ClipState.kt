package com.example.dashcam.clip

import java.io.File

enum class ClipStatus { IDLE, PREPARING, EXPORTING, COMPLETED, CANCELLED, FAILED }

/**
 * The current or last export request. Defaults mean idle: no request. isActive stays true until the
 * request's export job has finished, so a new request waits for it.
 */
data class ClipState(
    val id: String? = null,
    val sourcePath: String? = null,
    val startMs: Long = 0L,
    val endMs: Long = 0L,
    val status: ClipStatus = ClipStatus.IDLE,
    val progress: Int? = null,
    val output: File? = null,
    val error: String? = null,
    val isActive: Boolean = false
)

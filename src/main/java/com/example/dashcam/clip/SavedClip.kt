package com.example.dashcam.clip

import java.io.File

/** A finished clip in the clips folder. */
data class SavedClip(
    val id: String,
    val name: String,
    val file: File,
    val timeMillis: Long,
    val durationMs: Long,
    val sizeBytes: Long
)

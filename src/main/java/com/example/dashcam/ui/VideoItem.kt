package com.example.dashcam.ui

import com.example.dashcam.thumbnails.ThumbnailSource

/**
 * downloadId and thumbnail stay null, and sizeBytes 0, unless the caller supplies them.
 */
data class VideoItem(
    val id: String,
    val name: String,
    val displayTime: String = "",
    val category: VideoCategory = VideoCategory.OTHER,
    val typeLabel: String = "Unknown channel",
    val sizeBytes: Long = 0L,
    val downloadId: String? = null,
    val thumbnail: ThumbnailSource? = null
)

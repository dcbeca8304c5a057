package com.example.dashcam.ui

import com.example.dashcam.thumbnails.ThumbnailSource

/**
 * downloadTaskId and thumbnail stay null, and sizeBytes 0, unless the caller supplies them.
 */
data class VideoItem(
    val id: String,
    val name: String,
    val timestamp: String = "",
    val category: VideoCategory = VideoCategory.OTHER,
    val channelLabel: String = "Unknown channel",
    val sizeBytes: Long = 0L,
    val downloadTaskId: String? = null,
    val thumbnail: ThumbnailSource? = null
)

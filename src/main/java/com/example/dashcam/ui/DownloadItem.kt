/*
 * The state of one download or clip as the dashboard shows it, with its progress counts, its speed
 * and an optional error and thumbnail.
 */
package com.example.dashcam.ui

import com.example.dashcam.thumbnails.ThumbnailSource

data class DownloadItem(
    val id: String,
    val name: String,
    val timestamp: String = "",
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val bytesDone: Long = 0,
    val totalBytes: Long = 0,
    val speedBytesPerSecond: Long = 0,
    val error: String? = null,
    val thumbnail: ThumbnailSource? = null,
)

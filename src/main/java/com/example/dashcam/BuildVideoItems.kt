package com.example.dashcam

import com.example.dashcam.download.DownloadTask
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.RemoteVideo
import com.example.dashcam.model.VideoKind
import com.example.dashcam.thumbnails.ThumbnailSource
import com.example.dashcam.ui.VideoCategory
import com.example.dashcam.ui.VideoItem

/**
 * Thumbnails carry the current connected generation and protocol; protocol is null when no session
 * is open.
 */
private fun buildVideoItems(
    snapshot: List<RemoteVideo>,
    model: AppViewModel,
    downloads: Map<String, DownloadTask>,
    endpoint: DeviceEndpoint
): List<VideoItem> {
    // Tasks are matched by remote path, giving null when a video has none; unknown sizes show as
    // 0.
    return snapshot.map { video ->
        VideoItem(
            id = video.id,
            name = EnglishText.fileName(video.name),
            timestamp = model.displayTime(video.timeMillis),
            category = when (video.kind) {
                // Kinds without a matching category fall back to OTHER.
                VideoKind.NORMAL -> VideoCategory.NORMAL
                VideoKind.EMERGENCY -> VideoCategory.EMERGENCY
                VideoKind.PARKING -> VideoCategory.PARKING
                else -> VideoCategory.OTHER
            },
            channelLabel = video.channelLabel,
            sizeBytes = video.sizeBytes ?: 0L,
            downloadTaskId = downloads[video.path]?.id,
            thumbnail = ThumbnailSource.Remote(
                endpoint = endpoint,
                path = video.path,
                type = video.type,
                connectedGeneration = model.connectedGeneration,
                serverThumbnailPath = video.thumbnailPath,
                protocol = model.app.session.value?.info?.protocol
            )
        )
    }
}

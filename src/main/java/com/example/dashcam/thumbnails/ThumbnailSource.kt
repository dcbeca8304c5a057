/*
 * Tells where a thumbnail comes from: a local file, or a device path with its type, generation and
 * optional preview path and protocol.
 */
package com.example.dashcam.thumbnails

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.DeviceEndpoint

import java.io.File

sealed interface ThumbnailSource {
    data class Local(val file: File) : ThumbnailSource
    data class Remote(
        val endpoint: DeviceEndpoint,
        val path: String,
        val type: Int,
        val generation: Long,
        val previewPath: String? = null,
        val protocol: CameraProtocol? = null,
    ) : ThumbnailSource
}

/*
 * Value type for one remote video entry; time, size and thumbnail path may be null.
 */
package com.example.dashcam.model

data class RemoteVideo(
    val id: String,
    val path: String,
    val name: String,
    val timeMillis: Long?,
    val type: Int,
    val kind: VideoKind,
    val channelLabel: String,
    val sizeBytes: Long? = null,
    val thumbnailPath: String? = null,
)

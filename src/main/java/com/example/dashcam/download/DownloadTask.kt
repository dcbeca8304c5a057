/*
 * Holds one download's immutable state and derives a progress fraction from its byte counts; a
 * helper keeps error text only when it is plain ASCII.
 */
package com.example.dashcam.download

import com.example.dashcam.model.DeviceEndpoint

data class DownloadTask(
    val id: String,
    val endpoint: DeviceEndpoint,
    val remotePath: String,
    val name: String,
    val timeMillis: Long?,
    val type: Int,
    val totalBytes: Long?,
    val bytesDone: Long = 0L,
    val status: DownloadStatus = DownloadStatus.QUEUED,
    val error: String? = null,
) {
    /**
     * Null when the size is unknown or zero; for example, 150 done of 100 total clamps to 1.0.
     */
    val progress: Float?
        get() = totalBytes?.takeIf { it > 0L }?.let {
            (bytesDone.toDouble() / it).coerceIn(0.0, 1.0).toFloat()
        }
}

// Keeps non-blank, ASCII-only messages; anything else is replaced by the fallback.
fun englishDownloadError(message: String?, fallback: String): String =
    message?.takeIf { it.isNotBlank() && it.all { character -> character.code <= 0x7F } }
        ?: fallback

/*
 * Immutable snapshot of camera flags alongside the raw bytes they came from.
 */
package com.example.dashcam.network

internal data class GpState(
    val mode: Int,
    val recording: Boolean,
    val rtsp: Boolean,
    val capturing: Boolean,
    val raw: ByteArray,
)

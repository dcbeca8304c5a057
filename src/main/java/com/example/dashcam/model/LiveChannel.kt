/*
 * A live view source with its URL, optional menu index and stream format.
 */
package com.example.dashcam.model

data class LiveChannel(
    val id: String,
    val label: String,
    val url: String,
    val menuIndex: Int? = null,
    val format: LiveFormat = LiveFormat.RTSP,
)

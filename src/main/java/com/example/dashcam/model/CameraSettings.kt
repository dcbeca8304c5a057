/*
 * Snapshot of all camera settings, with recording state, generation counter, raw menu and status
 * text, and messages.
 */
package com.example.dashcam.model

data class CameraSettings(
    val items: List<CameraSetting>,
    val recording: Boolean?,
    val generation: Long,
    val rawMenu: String = "",
    val rawStatus: String = "",
    val messages: List<String> = emptyList(),
)

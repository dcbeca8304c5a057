/*
 * Immutable live-preview state: channels, selected id, optional recording flag, generation and
 * messages.
 */
package com.example.dashcam.model

data class LivePreviewConfig(
    val channels: List<LiveChannel>,
    val selectedId: String,
    val recording: Boolean?,
    val generation: Long,
    val messages: List<String> = emptyList(),
)

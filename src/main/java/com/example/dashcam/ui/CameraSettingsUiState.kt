/*
 * Holds camera settings screen state: visibility, loading, the key being saved, recording status,
 * items and messages.
 */
package com.example.dashcam.ui

data class CameraSettingsUiState(
    val open: Boolean = false,
    val loading: Boolean = false,
    val savingKey: String? = null,
    val recording: Boolean? = null,
    val status: String? = null,
    val items: List<CameraSettingItem> = emptyList(),
    val message: String? = null,
    val success: String? = null,
)

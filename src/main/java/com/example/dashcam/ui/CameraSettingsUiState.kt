package com.example.dashcam.ui

/**
 * Defaults give a hidden, idle state. A null recording is distinct from false.
 */
data class CameraSettingsUiState(
    val visible: Boolean = false,
    val loading: Boolean = false,
    val savingKey: String? = null,
    val recording: Boolean? = null,
    val statusNote: String? = null,
    val items: List<CameraSettingItem> = emptyList(),
    val error: String? = null,
)

package com.example.dashcam.ui

/**
 * Items default to writable, with no options, no disabled reason and no pending edit.
 */
data class CameraSettingItem(
    val key: String,
    val label: String,
    val selectedValue: String?,
    val options: List<CameraSettingOption> = emptyList(),
    val disabledReason: String? = null,
    val writable: Boolean = true,
    val pendingValue: String? = null,
    val saving: Boolean = false,
)

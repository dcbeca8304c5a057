package com.example.dashcam.ui

/**
 * Items default to writable, with no options and no description.
 */
data class CameraSettingItem(
    val key: String,
    val title: String,
    val value: String?,
    val options: List<CameraSettingOption> = emptyList(),
    val description: String? = null,
    val writable: Boolean = true,
)

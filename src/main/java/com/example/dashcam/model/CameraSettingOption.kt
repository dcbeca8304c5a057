/*
 * One selectable value of a setting, with its position and raw identifier.
 */
package com.example.dashcam.model

data class CameraSettingOption(val index: Int, val label: String, val rawId: String)

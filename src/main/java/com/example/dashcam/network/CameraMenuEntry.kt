/*
 * Pairs an integer command with a raw name and its setting options.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraSettingOption

data class CameraMenuEntry(
    val command: Int,
    val rawName: String,
    val options: List<CameraSettingOption>,
)

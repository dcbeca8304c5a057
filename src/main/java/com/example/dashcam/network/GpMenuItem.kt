/*
 * One camera menu entry: a numeric id, a label and its selectable options.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraSettingOption

internal data class GpMenuItem(val id: Int, val label: String, val options: List<CameraSettingOption>)

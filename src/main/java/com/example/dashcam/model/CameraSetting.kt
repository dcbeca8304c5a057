/*
 * One camera setting: command, label, choices, current selection if known, and writability.
 */
package com.example.dashcam.model

data class CameraSetting(val command: Int, val label: String, val options: List<CameraSettingOption>, val selectedIndex: Int?, val writable: Boolean)

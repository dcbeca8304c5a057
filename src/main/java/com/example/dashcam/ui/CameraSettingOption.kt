package com.example.dashcam.ui

data class CameraSettingOption(val value: String, val label: String)

package com.example.dashcam.network

import com.example.dashcam.model.CameraSettingOption

// Defers parsing of a settings menu response until the returned block runs.
private fun settingsMenu(response: String): suspend () -> Map<String, List<CameraSettingOption>> =
    { YizhiProtocol.menu(response) }

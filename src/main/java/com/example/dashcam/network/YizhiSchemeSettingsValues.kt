package com.example.dashcam.network

// Defers parsing of a settings values response until the returned block runs.
private fun settingsValues(response: String): suspend () -> Map<String, Int> =
    { YizhiProtocol.values(response) }

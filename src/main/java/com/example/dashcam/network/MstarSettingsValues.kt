package com.example.dashcam.network

/**
 * Thin alias; all status parsing is delegated to MstarProtocol.values.
 */
internal fun settingsValues(statusText: String): Map<String, String> = MstarProtocol.values(statusText)

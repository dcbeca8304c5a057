package com.example.dashcam.ui

/**
 * Private, so only code in this file can use these entries.
 */
private enum class Mark {
    Device,
    Library,
    Wifi,
    Refresh,
    Download,
    Play,
    Pause,
    Video,
    Close,
}

package com.example.dashcam.ui

/**
 * Defaults describe a camera not yet reached: disconnected, not connecting, with no videos,
 * downloads, error or status.
 */
data class DashboardState(
    val address: String = "192.168.10.1:8082",
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val deviceName: String = "Rexing dash cam",
    val videos: List<VideoItem> = emptyList(),
    val downloads: List<DownloadItem> = emptyList(),
    val loadingVideos: Boolean = false,
    val error: String? = null,
    val status: String? = null,
    val cameraSettings: CameraSettingsUiState = CameraSettingsUiState(),
)

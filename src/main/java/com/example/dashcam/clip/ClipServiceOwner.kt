package com.example.dashcam.clip

/** The application holds the one ClipRepository that ClipExportService serves. */
interface ClipServiceOwner {
    val clips: ClipRepository
}

package com.example.dashcam.download

interface DownloadServiceOwner {
    val downloads: DownloadRepository
}

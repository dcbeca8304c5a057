package com.example.dashcam.download

enum class DownloadStatus { QUEUED, DOWNLOADING, PAUSED, FAILED, COMPLETED }

/*
 * The stages a download passes through, which set its dashboard buttons.
 */
package com.example.dashcam.ui

enum class DownloadStatus { QUEUED, DOWNLOADING, PAUSED, FAILED, COMPLETED }

package com.example.dashcam

import com.example.dashcam.clip.SavedClip
import com.example.dashcam.download.DownloadTask

/**
 * Pairs the two lists unchanged so one collector receives both at once.
 */
private fun combineTasksAndClips(
    tasks: List<DownloadTask>,
    clips: List<SavedClip>
): Pair<List<DownloadTask>, List<SavedClip>> = tasks to clips

package com.example.dashcam

import android.os.SystemClock
import com.example.dashcam.clip.SavedClip
import com.example.dashcam.download.DownloadStatus
import com.example.dashcam.download.DownloadTask
import com.example.dashcam.thumbnails.ThumbnailSource
import com.example.dashcam.ui.DownloadItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import java.util.Locale

private class DashboardStateCollector(
    private val model: AppViewModel
) : FlowCollector<Pair<List<DownloadTask>, List<SavedClip>>> {
    override suspend fun emit(value: Pair<List<DownloadTask>, List<SavedClip>>) {
        val (tasks, clips) = value
        // Monotonic clock, so speed windows are not skewed by wall-clock changes.
        val now = SystemClock.elapsedRealtime()
    val downloadItems = tasks.map { task ->
        if (task.status == DownloadStatus.DOWNLOADING) {
            val sample = model.speedSamples[task.id]
            // Start a new sample when none exists or the byte count went backwards; otherwise resample at most once per second.
            if (sample == null || task.bytesDone < sample.second) {
                model.speedSamples[task.id] = now to task.bytesDone
                model.speeds[task.id] = 0L
            } else if (now - sample.first >= 1_000L) {
                // Bytes per second over the elapsed window, e.g. 3,000,000 bytes in 1,500 ms gives
                // 2,000,000.
                model.speeds[task.id] = ((task.bytesDone - sample.second) * 1_000L / (now - sample.first)).coerceAtLeast(0L)
                model.speedSamples[task.id] = now to task.bytesDone
            }
        } else {
            // Forgetting the sample means a resumed task starts again at zero speed.
            model.speedSamples.remove(task.id)
            model.speeds.remove(task.id)
        }
        DownloadItem(
            id = task.id,
            name = EnglishText.fileName(task.name),
            timestamp = model.displayTime(task.timeMillis),
            status = com.example.dashcam.ui.DownloadStatus.valueOf(task.status.name),
            bytesDone = task.bytesDone,
            totalBytes = task.totalBytes ?: 0L,
            speedBytesPerSecond = model.speeds[task.id] ?: 0L,
            error = task.error?.let { EnglishText.error(it, "Download failed. Check the camera connection and try again.") },
            thumbnail = model.completedThumbnail(task)
        )
    }
    // Clip ids get a "clip:" prefix so they cannot collide with download task ids.
    val clipItems = clips.map { clip ->
        DownloadItem(
            id = "clip:${clip.id}",
            name = clip.name,
            timestamp = "${model.displayTime(clip.timeMillis)} · ${String.format(
                Locale.US,
                "%.1f",
                clip.durationMs / 1_000.0
            )} s clip",
            status = com.example.dashcam.ui.DownloadStatus.COMPLETED,
            bytesDone = clip.sizeBytes,
            totalBytes = clip.sizeBytes,
            thumbnail = ThumbnailSource.Local(clip.file)
        )
    }
    // Clips are listed before download tasks, and the whole list is replaced on every emission.
    model.mutableState.update { state ->
        state.copy(downloads = clipItems + downloadItems)
    }
    }
}

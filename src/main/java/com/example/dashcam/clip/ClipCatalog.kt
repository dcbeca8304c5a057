package com.example.dashcam.clip

import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * The clips folder. A clip's file name carries its id, time and duration
 * (clip_<timeMillis>_<durationMs>_<id>.mp4), so scan() rebuilds the list after a restart. An
 * export writes clip_…_<id>.part.mp4 first; scan() never lists those.
 */
class ClipCatalog(private val dir: File) {
    /** Creates the folder and deletes partial files left by an export that never finished. */
    fun prepare() {
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Unable to create the clips folder.")
        dir.listFiles { file -> file.name.endsWith(PARTIAL) }?.forEach(File::delete)
    }

    /** The saved clips, newest first. */
    fun scan(): List<SavedClip> = dir.listFiles().orEmpty().mapNotNull { file ->
        val (time, duration, id) = NAME.matchEntire(file.name)?.destructured ?: return@mapNotNull null
        saved(id, file, time.toLongOrNull() ?: return@mapNotNull null,
            duration.toLongOrNull() ?: return@mapNotNull null, file.length())
    }.sortedByDescending { it.timeMillis }

    fun partialFile(id: String, timeMillis: Long, durationMs: Long) = File(dir, "clip_${timeMillis}_${durationMs}_$id$PARTIAL")
    fun finalFile(id: String, timeMillis: Long, durationMs: Long) = File(dir, "clip_${timeMillis}_${durationMs}_$id.mp4")
    fun saved(id: String, file: File, timeMillis: Long, durationMs: Long, sizeBytes: Long) =
        SavedClip(id, file.name, file, timeMillis, durationMs, sizeBytes)

    companion object {
        private const val PARTIAL = ".part.mp4"
        private val NAME = Regex("clip_(\\d+)_(\\d+)_([0-9a-f-]+)\\.mp4")
        fun newId(): String = UUID.randomUUID().toString()
    }
}

fun exportSize(file: File?): Long = requireNotNull(file).length()

/** True once the clip's file is gone. */
fun deleteClip(clip: SavedClip): Boolean = clip.file.delete() || !clip.file.exists()

fun discardPartial(partial: File?) {
    partial?.delete()
}

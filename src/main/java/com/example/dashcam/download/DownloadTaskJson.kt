/*
 * Converts the download list to and from a JSON record marked with version 1. decode rebuilds each
 * task and skips entries that fail to parse or whose stored id differs from the one derived from
 * endpoint and path. With recovery on, tasks saved as queued or downloading come back paused with
 * a resume message.
 */
package com.example.dashcam.download

import com.example.dashcam.model.DeviceEndpoint
import org.json.JSONArray
import org.json.JSONObject

object DownloadTaskJson {
    fun encode(tasks: List<DownloadTask>): String {
        val root = JSONObject()
        root.put("version", 1)
        val array = JSONArray()
        tasks.forEach { task ->
            array.put(
                JSONObject().apply {
                    put("id", task.id)
                    put("host", task.endpoint.host)
                    put("port", task.endpoint.port)
                    put("path", task.remotePath)
                    put("name", task.name)
                    // Absent values are written as JSON null, and optionalLong reads them back as
                    // null.
                    put("timeMillis", task.timeMillis ?: JSONObject.NULL)
                    put("type", task.type)
                    put("totalBytes", task.totalBytes ?: JSONObject.NULL)
                    put("bytesDone", task.bytesDone)
                    put("status", task.status.name)
                    put("error", task.error ?: JSONObject.NULL)
                },
            )
        }
        root.put("tasks", array)
        return root.toString()
    }

    fun decode(
        text: String,
        recoverAfterProcessDeath: Boolean = true,
    ): List<DownloadTask> {
        val root = JSONObject(text)
        // optInt gives 0 for a missing version, so such records throw here; this check and
        // getJSONArray sit outside runCatching, so the whole decode fails.
        require(root.optInt("version") == 1) { "Unsupported download record version." }
        val array = root.getJSONArray("tasks")
        return buildList {
            for (index in 0 until array.length()) {
                // Malformed entries are skipped rather than failing the whole record.
                val task = runCatching {
                    val item = array.getJSONObject(index)
                    val endpoint = DeviceEndpoint(
                        host = item.getString("host"),
                        port = item.getInt("port"),
                    )
                    val remotePath = item.getString("path")
                    val id = DownloadFiles.identity(endpoint, remotePath)
                    // A mismatch makes require throw, so runCatching drops just this entry.
                    require(id == item.getString("id"))
                    val savedStatus = DownloadStatus.valueOf(item.getString("status"))
                    // Only these two saved states are rewritten, and only when recovery is
                    // requested; PAUSED, failed or finished states pass through unchanged.
                    val interrupted = recoverAfterProcessDeath && (
                        savedStatus == DownloadStatus.DOWNLOADING ||
                            savedStatus == DownloadStatus.QUEUED
                        )
                    // A negative totalBytes becomes unknown (null), and a negative bytesDone
                    // becomes 0.
                    DownloadTask(
                        id = id,
                        endpoint = endpoint,
                        remotePath = remotePath,
                        name = item.getString("name"),
                        timeMillis = item.optionalLong("timeMillis"),
                        type = item.getInt("type"),
                        totalBytes = item.optionalLong("totalBytes")
                            ?.takeIf { it >= 0L },
                        bytesDone = item.getLong("bytesDone").coerceAtLeast(0L),
                        status = if (interrupted) {
                            DownloadStatus.PAUSED
                        } else {
                            savedStatus
                        },
                        error = if (interrupted) {
                            "Previous download was interrupted. Tap Resume to continue."
                        } else {
                            // optString returns an empty string for null, so the isNull and
                            // isNotBlank checks drop missing, null or blank errors; non-ASCII text
                            // becomes the fallback.
                            item.optString("error")
                                .takeIf { !item.isNull("error") && it.isNotBlank() }
                                ?.let {
                                    englishDownloadError(
                                        it,
                                        "Download failed. Tap Resume to try again.",
                                    )
                                }
                        },
                    )
                }.getOrNull()
                // Failed entries yield null and are not added; distinctBy then keeps the first
                // task for each repeated id.
                task?.let(::add)
            }
        }.distinctBy { it.id }
    }

    /**
     * A missing key and an explicit null both give null; a non-numeric value still throws and
     * drops the entry.
     */
    private fun JSONObject.optionalLong(name: String): Long? =
        if (isNull(name) || !has(name)) null else getLong(name)
}

/*
 * Builds download file names: a SHA-256 hex identity of endpoint and path, prefixed to a sanitized
 * name, with a .part sibling file.
 */
package com.example.dashcam.download

import com.example.dashcam.model.DeviceEndpoint
import java.io.File
import java.security.MessageDigest

object DownloadFiles {
    /**
     * Lowercasing the host makes case variants of one host give the same 64-hex ID that finalFile
     * requires.
     */
    fun identity(endpoint: DeviceEndpoint, path: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("${endpoint.host.lowercase()}:${endpoint.port}\n$path".toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Only the last 60 sanitized characters are kept, and video.mp4 is used when nothing remains.
     */
    fun safeName(name: String): String = name
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .replace(Regex("[^\\p{L}\\p{N}._ -]"), "_")
        .trim(' ', '.')
        .takeLast(60)
        .ifBlank { "video.mp4" }

    fun finalFile(directory: File, task: DownloadTask): File {
        require(task.id.matches(Regex("[a-f0-9]{64}"))) { "Invalid download ID." }
        return File(directory, "${task.id}_${safeName(task.name)}")
    }

    fun partialFile(directory: File, task: DownloadTask): File =
        File("${finalFile(directory, task).path}.part")
}

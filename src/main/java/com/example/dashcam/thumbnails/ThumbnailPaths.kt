/*
 * Derives the JPEG thumbnail path for a media file path after validating it with Rw4Urls, choosing
 * the naming scheme by the numeric type.
 */
package com.example.dashcam.thumbnails

import com.example.dashcam.network.Rw4Urls

import java.io.UnsupportedEncodingException

object ThumbnailPaths {
    @Throws(UnsupportedEncodingException::class)
    fun jpegPath(path: String, type: Int): String? {
        Rw4Urls.validatePath(path)
        val dotIndex = path.lastIndexOf('.')
        // Returns null when the last path segment has no extension.
        if (dotIndex <= path.lastIndexOf('/')) return null
        val stem = path.substring(0, dotIndex)
        return when (type) {
            0, 1, 4, 5, 6, 7 -> "${stem}_ths.jpg"
            2, 3 -> {
                val name = stem.substringAfterLast('/')
                if (name.contains("_SOS")) stem.replace("_SOS", "_ths_SOS.jpg").takeIf {
                    it.endsWith(".jpg")
                } else null
            }
            else -> null
        }
    }
}

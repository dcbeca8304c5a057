/*
 * Turns JSON responses from a dashcam HTTP API into a DeviceInfo or a sorted list of RemoteVideo.
 * Both public methods parse through objectFrom and read string fields through text, which treats
 * blank values and the literal "null" as absent. For each list entry, videos checks the path,
 * drops photos, works out the kind, channel label, time, size and an id hashed from the path. It
 * then removes duplicate paths and sorts the list newest first. Every failure is thrown as
 * Rw4ProtocolException, which is an IOException.
 */
package com.example.dashcam.network

import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.RemoteVideo
import com.example.dashcam.model.VideoKind
import java.io.IOException
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@OptIn(ExperimentalStdlibApi::class)
object Rw4Parser {
    /**
     * STRICT resolution with uuuu rejects impossible dates such as 20240230120000 instead of
     * adjusting them, so such times become null.
     */
    private val timestamp: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuuMMddHHmmss")
        .withResolverStyle(ResolverStyle.STRICT)
    private val videoExtensions = setOf("mp4", "ts", "avi", "mov", "mkv", "m4v", "3gp", "mts", "m2ts")
    private val photoExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")

    /**
     * Version is required and product is optional. The capitalised key is tried first for version
     * and the lowercase key first for product. The raw json is also kept in the result.
     */
    fun deviceInfo(json: String): DeviceInfo {
        val root = objectFrom(json)
        val version = text(root, "Version") ?: text(root, "version")
            ?: throw Rw4ProtocolException("The camera did not return a firmware version. Check the camera Wi-Fi connection.")
        return DeviceInfo(version, text(root, "product") ?: text(root, "Product"), json)
    }

    /**
     * checkCancelled runs at indexes 0, 64, 128 and so on, so a callback that throws can stop a
     * long list part way through.
     */
    fun videos(json: String, checkCancelled: () -> Unit = {}): List<RemoteVideo> {
        val root = objectFrom(json)
        val key = when {
            root.has("List") -> "List"
            root.has("list") -> "list"
            else -> throw Rw4ProtocolException("The camera did not return a video list. Check firmware compatibility.")
        }
        val rawList = when (val value = root.opt(key)) {
            // A null list is accepted only when total is missing or not positive; for example,
            // total 3 with a null list throws.
            JSONObject.NULL -> {
                val reportedTotal = root.optLong("total", 0L)
                return if (reportedTotal > 0L) {
                    throw Rw4ProtocolException("The camera reports files but returned an empty list.")
                } else {
                    emptyList()
                }
            }
            is JSONArray -> value
            else -> throw Rw4ProtocolException("The camera returned an invalid video list.")
        }

        val digest = MessageDigest.getInstance("SHA-256")
        val parsed = ArrayList<RemoteVideo>(rawList.length())
        for (index in 0 until rawList.length()) {
            if (index % 64 == 0) checkCancelled()
            val item = rawList.optJSONObject(index)
                ?: throw Rw4ProtocolException("Video entry ${index + 1} has an invalid format.")
            val path = text(item, "fpath")
                ?: throw Rw4ProtocolException("Video entry ${index + 1} is missing its file path.")
            try {
                Rw4Urls.validatePath(path)
            } catch (error: IOException) {
                throw Rw4ProtocolException("Video entry ${index + 1} has an invalid file path.", error)
            }
            val name = text(item, "name") ?: path.substringAfterLast('/')
            // The extension comes from the path's last segment and falls back to name when that
            // segment has no dot; "/DCIM/A.MP4" gives "mp4".
            val extension = path.substringAfterLast('/')
                .substringAfterLast('.', "")
                .ifEmpty { name.substringAfterLast('.', "") }
                .lowercase()
            // Photos are skipped by extension before the type is checked, so a photo with a
            // malformed type does not cause a failure.
            if (extension in photoExtensions) continue

            val typeValue = item.opt("type")
            val typeNumber = when {
                // A missing or null type becomes -1, which maps to OTHER and "Unspecified
                // channel". Numbers must be whole: 2.0 gives 2, while 2.5 throws.
                typeValue == null || typeValue == JSONObject.NULL -> -1
                typeValue is Number -> {
                    val exact = typeValue.toInt()
                    if (typeValue.toDouble() != exact.toDouble()) {
                        throw Rw4ProtocolException("Video entry ${index + 1} has an invalid recording type.")
                    }
                    exact
                }
                typeValue is String -> typeValue.toIntOrNull()
                    ?: throw Rw4ProtocolException("Video entry ${index + 1} has an invalid recording type.")
                else -> throw Rw4ProtocolException("Video entry ${index + 1} has an invalid recording type.")
            }
            // Firmware type codes map in pairs to recording kinds.
            val inferredKind = when (typeNumber) {
                0, 1 -> VideoKind.NORMAL
                2, 3 -> VideoKind.EMERGENCY
                4, 5 -> VideoKind.PARKING
                6, 7 -> VideoKind.PHOTO
                else -> VideoKind.OTHER
            }
            // Entries with type 6 or 7 are kept only when they have a known video extension, and
            // they are then reported as OTHER.
            if (inferredKind == VideoKind.PHOTO && extension !in videoExtensions) continue
            val kind = if (inferredKind == VideoKind.PHOTO) VideoKind.OTHER else inferredKind
            val channel = if (typeNumber >= 0) "Channel type $typeNumber" else "Unspecified channel"

            // Only a 14-character time string is parsed. It is read in the device's default zone,
            // and anything else leaves the time null.
            val timeMillis = text(item, "time")
                ?.takeIf { it.length == 14 }
                ?.let {
                    try {
                        LocalDateTime.parse(it, timestamp)
                            .atZone(ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli()
                    } catch (e: DateTimeParseException) {
                        null
                    }
                }

            // The first key whose value reads as a positive long wins; zero, negative or missing
            // values on every key leave the size null.
            val size = listOf("sizeBytes", "size", "fsize")
                .asSequence()
                .mapNotNull { key -> item.optLong(key, -1L).takeIf { it > 0L } }
                .firstOrNull()

            // digest() resets the MessageDigest after each call, so one instance serves every
            // entry. The id is the first 12 hash bytes as 24 hex characters.
            val id = digest.digest(path.toByteArray(Charsets.UTF_8))
                .take(12)
                .joinToString("") { byte -> byte.toHexString() }
            parsed += RemoteVideo(id, path, name, timeMillis, typeNumber, kind, channel, size)
        }
        // distinctBy keeps the first entry for each path. Entries without a time sort last, and
        // ties are ordered by name descending.
        return parsed.distinctBy { it.path }
            .sortedWith(compareByDescending<RemoteVideo> { it.timeMillis ?: Long.MIN_VALUE }.thenByDescending { it.name })
    }

    private fun objectFrom(json: String): JSONObject = try {
        JSONObject(json.trim().removePrefix("\uFEFF"))
    } catch (error: JSONException) {
        throw Rw4ProtocolException("The camera response could not be read. Retry or check the firmware version.", error)
    }

    /**
     * Only JSON string values count; numbers and other types return null.
     */
    private fun text(json: JSONObject, name: String): String? =
        (json.opt(name) as? String)?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
}

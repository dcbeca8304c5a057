/*
 * Connects to an Allwinner-based dashcam over HTTP and adapts to two firmware families. identify()
 * must run first, because it caches the device info that protocol and listVideos depend on. For
 * v535 firmware, videos are parsed from a command 3015 response. Legacy firmware instead has its
 * SQLite media database downloaded (up to 32 MiB), checked, written to a temporary cache file,
 * read by readDatabase and then deleted. Live preview, settings and recording go to Rw4Controls,
 * whose callbacks run through io.
 */
package com.example.dashcam.network

import android.database.sqlite.SQLiteDatabase
import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.RemoteVideo
import com.example.dashcam.model.VideoKind
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.UUID

internal class AllwinnerScheme(
    override val endpoint: DeviceEndpoint,
    private val io: SchemeIo,
) : CameraScheme {
    /**
     * Stays null until identify succeeds. While it is null, protocol reports ALLWINNER_V535 and
     * listVideos throws.
     */
    private var info: DeviceInfo? = null
    override val rtspPort = 8554
    override val protocol get() = info?.protocol ?: CameraProtocol.ALLWINNER_V535

    /**
     * The verify callback calls io.checkCurrent before it returns io.generation. Reads are GETs of
     * the command URL, and writes POST an empty octet-stream body. The last callback parameter is
     * ignored in each case.
     */
    private val controls = Rw4Controls(
        verify = { _ ->
            io.checkCurrent()
            io.generation
        },
        read = { target, command, _ -> io.get(Rw4Urls.command(target, command)) },
        write = { target, command, value, _ -> io.post(Rw4Urls.setting(target, command, value), "", "application/octet-stream") },
    )

    override fun close() = super.close()

    override suspend fun identify(): DeviceInfo {
        val response = io.get(Rw4Urls.command(endpoint, 2001))
        val parsed = Rw4Parser.deviceInfo(response)
        val json = JSONObject(response.trim().removePrefix("\uFEFF"))
        // A leading BOM is stripped before JSON parsing. V535 is chosen if the version starts with
        // "v535" in any letter case, as in "V535_1.2", or if the "filelist" field equals the
        // string "1". A missing field yields an empty string, so the legacy protocol is chosen.
        val v535 = parsed.version.startsWith("v535", ignoreCase = true) || json.optString("filelist") == "1"
        return parsed.copy(protocol = if (v535) CameraProtocol.ALLWINNER_V535 else CameraProtocol.ALLWINNER_LEGACY)
            .also { info = it }
    }

    override suspend fun listVideos(): List<RemoteVideo> {
        io.checkCurrent()
        val device = info ?: throw SchemeProtocolException("Connect to the camera first.")
        if (device.protocol == CameraProtocol.ALLWINNER_V535) return Rw4Parser.videos(io.get(Rw4Urls.command(endpoint, 3015)), io::checkCurrent)
        // Legacy firmware: download the camera's media database and read it locally.
        val bytes = io.bytes(Rw4Urls.base(endpoint).newBuilder().encodedPath("/tmp/sqlite/sunxi.db").build(), 32L * 1024 * 1024)
        // A file must be at least the 100-byte SQLite header long and start with the SQLite magic
        // string. Otherwise it is rejected before anything is written to disk.
        if (bytes.size < 100 || !bytes.copyOfRange(0, 16).contentEquals("SQLite format 3\u0000".toByteArray())) throw SchemeProtocolException("The camera returned an invalid video database.")
        // A random name keeps concurrent listings from sharing a file. The finally block deletes
        // it whether reading succeeds or throws.
        val database = File(io.cacheDirectory, "camera-list-${UUID.randomUUID()}.db")
        try {
            database.parentFile?.mkdirs()
            database.writeBytes(bytes)
            io.checkCurrent()
            return readDatabase(database, io::checkCurrent)
        } finally {
            database.delete()
        }
    }

    override fun defaultLivePreview() = controls.defaultLivePreview(endpoint)
    override suspend fun prepareLivePreview() = controls.prepareLivePreview(endpoint)
    override suspend fun selectLiveChannel(id: String) = controls.selectLiveChannel(endpoint, id)
    override suspend fun stopLivePreview() = super.stopLivePreview()
    override suspend fun readSettings() = controls.readSettings(endpoint)
    override suspend fun updateSetting(command: Int, index: Int) = controls.updateSetting(endpoint, command, index)
    override suspend fun setRecording(recording: Boolean) = controls.setRecording(endpoint, recording)
    override fun thumbnailUrl(path: String) = super.thumbnailUrl(path)
    override fun downloadUrl(path: String) = super.downloadUrl(path)
    override fun newThumbnailCall(path: String) = super.newThumbnailCall(path)
    override fun newDownloadCall(path: String, offset: Long) = super.newDownloadCall(path, offset)

    companion object {
        // Maps media type strings to numeric codes, and position below is derived from these
        // codes. Types not listed get -1.
        private val kinds = mapOf(
            "video_A" to 0, "video_B" to 1, "video_C" to 8, "video_D" to 12,
            "videoA_SOS" to 2, "videoB_SOS" to 3, "videoC_SOS" to 9, "videoD_SOS" to 13,
            "videoA_PARK" to 4, "videoB_PARK" to 5, "videoC_PARK" to 10, "videoD_PARK" to 14,
        )
        private val stamp = Regex("[0-9]{8}_[0-9]{6}")
        // Failures other than IOException are replaced by one generic SchemeProtocolException.
        // IOExceptions propagate unchanged.
        internal fun readDatabase(file: File, checkCurrent: () -> Unit = {}): List<RemoteVideo> = try {
            SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                // One row past the limit is fetched so an oversized library can be detected.
                db.rawQuery("SELECT file,time,type,size FROM MediaFile ORDER BY time DESC LIMIT 10001", null).use { cursor ->
                    val result = mutableListOf<RemoteVideo>()
                    var rows = 0
                    while (cursor.moveToNext()) {
                        checkCurrent()
                        // Rows are counted before null paths are skipped, so reaching the 10001st
                        // row of any kind aborts the listing.
                        if (++rows > 10_000) throw SchemeProtocolException("The camera video library is too large. Filter it on the camera and retry.")
                        val path = cursor.getString(0) ?: continue
                        Rw4Urls.validatePath(path)
                        val type = cursor.getString(2).orEmpty()
                        // Extensions are compared case-insensitively. A path with no dot yields an
                        // empty extension and is skipped.
                        if (type.startsWith("photo") || path.substringAfterLast('.', "").lowercase() !in setOf("mp4", "mov", "ts", "avi", "mkv", "m4v")) continue
                        val code = kinds[type] ?: -1
                        // Suffixes decide the kind before the prefix does. For example,
                        // "videoA_SOS" gives EMERGENCY, code 2 and position A, while "video_C"
                        // gives NORMAL, code 8 and position C. An unknown type gives OTHER and
                        // "Unspecified channel".
                        val kind = when {
                            type.endsWith("_SOS") -> VideoKind.EMERGENCY
                            type.endsWith("_PARK") -> VideoKind.PARKING
                            type.startsWith("video_") -> VideoKind.NORMAL
                            else -> VideoKind.OTHER
                        }
                        val position = when (code) {
                            0, 2, 4 -> "A"; 1, 3, 5 -> "B"; 8, 9, 10 -> "C"; 12, 13, 14 -> "D"; else -> null
                        }
                        // The first yyyyMMdd_HHmmss match in the path is parsed strictly in the
                        // device's default time zone. An impossible date such as month 13 yields
                        // null.
                        val stamped = stamp.find(path)?.value?.let {
                            runCatching {
                                LocalDateTime.parse(it, DateTimeFormatter.ofPattern("uuuuMMdd_HHmmss").withResolverStyle(ResolverStyle.STRICT))
                                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                            }.getOrNull()
                        }
                        // Falls back to the time column, treated as seconds. A product that
                        // overflows a Long becomes null instead of wrapping.
                        val timestamp = stamped ?: runCatching { Math.multiplyExact(cursor.getLong(1), 1000L) }.getOrNull()
                        val base = path.substringBeforeLast('.')
                        // The id is the first 12 bytes of the path's SHA-256, written as 24 hex
                        // characters. Size is kept only when positive. For the thumbnail,
                        // "dir/x_SOS.mp4" becomes "dir/x_ths_SOS.jpg", and other paths get
                        // "_ths.jpg" appended to the base.
                        result += RemoteVideo(
                            MessageDigest.getInstance("SHA-256").digest(path.toByteArray()).take(12).joinToString("") { "%02x".format(it.toInt() and 255) },
                            path,
                            path.substringAfterLast('/'),
                            timestamp,
                            code,
                            kind,
                            position?.let { "Camera $it" } ?: "Unspecified channel",
                            cursor.getLong(3).takeIf { it > 0 },
                            if (base.contains("_SOS")) base.replace("_SOS", "_ths_SOS.jpg") else "${base}_ths.jpg",
                        )
                    }
                    // Because rows are ordered newest first, duplicate paths keep their newest
                    // entry.
                    result.distinctBy { it.path }
                }
            }
        } catch (exception: IOException) {
            throw exception
        } catch (_: Exception) {
            throw SchemeProtocolException("The camera video database could not be read. Refresh to try again.")
        }
    }
}

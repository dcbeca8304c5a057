/*
 * Builds checked camera CGI URLs and pages through the camera's list of recordings. url requires
 * the parameter names to exactly match the command's entry in the caller's route table. It also
 * requires every value to be short and printable, and for known keys to fall in an allowed set,
 * before adding the values as query parameters. list reads the file count, then fetches the list
 * in pages through the caller's url and read functions. It merges the pages by path and returns
 * the videos newest first.
 */
package com.example.dashcam.network

import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.RemoteVideo
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl

internal object HisiLegacyTransport {
    /**
     * Each getfilelist request covers at most this many entries.
     */
    private const val PAGE_SIZE = 200
    private const val MAX_FILES = 10_000

    fun url(
        endpoint: DeviceEndpoint,
        prefix: String,
        cgi: String,
        params: Map<String, String>,
        routes: Map<String, Set<String>>
    ): HttpUrl {
        val script = cgi.removeSuffix(".cgi")
        // An unknown command looks up null, so it fails here, as do missing or extra names; for
        // example, getfilelist with only -start throws.
        if (params.keys != routes[script]) throw IOException("Unsupported camera command or parameters.")
        params.forEach { (name, value) ->
            // Reject blank, oversized or control-character values before any per-key check
            if (value.isBlank() || value.length > 256 || value.any { it < ' ' || it == '\u007F' }) {
                throw IOException("Invalid camera command value.")
            }
            // Keys with no branch here, such as -value, get only the generic check above.
            when (name) {
                "-start", "-end" -> value.toIntOrNull()?.takeIf { it in 0..MAX_FILES }
                    ?: throw IOException("Invalid camera file range.")
                "-cmd" -> if (value !in setOf("start", "stop")) {
                    throw IOException("Unsupported recording command.")
                }
                "-enable" -> if (value !in setOf("0", "1")) {
                    throw IOException("Unsupported camera setting value.")
                }
                "-type" -> if (value !in setOf(
                    "0", "7", "common", "loop", "timelapse", "recsnap", "slow",
                    "MEDIAMODE", "LOOP_TYPE", "AUDIO", "TIME_OSD", "DIS", "LDC",
                    "SCREEN_DORMANT", "VOLUME"
                )) { throw IOException("Unsupported camera setting.") }
                "-workmode" -> if (value !in setOf(
                    "20", "21", "22", "23", "24", "NORM_REC", "LOOP_REC",
                    "LPSE_REC", "RECSNAP", "SLOW_REC"
                )) { throw IOException("Unsupported camera recording mode.") }
            }
        }
        // Only getfilelist takes -start, and the exact key match guarantees -end is then present
        // and already parsed above; for example, start 300 with end 200 is rejected.
        if (params.containsKey("-start") && params.getValue("-start").toInt() > params.getValue("-end").toInt()) {
            throw IOException("Invalid camera file range.")
        }
        // The path is built from the stripped script name, so "getfilelist" and "getfilelist.cgi"
        // produce the same URL.
        return Rw4Urls.base(endpoint).newBuilder()
            .encodedPath("$prefix/$script.cgi")
            .apply { params.forEach { (key, value) -> addQueryParameter(key, value) } }
            .build()
    }

    /**
     * Every read is passed the same generation value given by the caller.
     */
    suspend fun list(
        endpoint: DeviceEndpoint,
        generation: Long,
        url: (DeviceEndpoint, String, Map<String, String>) -> HttpUrl,
        read: suspend (HttpUrl, Long) -> String
    ): List<RemoteVideo> {
        val count = HisiProtocol.fileCount(read(url(endpoint, "getfilecount", emptyMap()), generation))
        val videos = linkedMapOf<String, RemoteVideo>()
        // For example, a count of 450 fetches pages 0–200, 200–400 and 400–450.
        var start = 0
        while (start < count) {
            // Stops between pages once the calling coroutine is cancelled.
            coroutineContext.ensureActive()
            val end = minOf(start + PAGE_SIZE, count)
            val body = read(
                url(endpoint, "getfilelist", mapOf("-start" to start.toString(), "-end" to end.toString())),
                generation
            )
            // A positive count with an empty page is treated as an error rather than the end of
            // the list.
            if (body.isBlank()) {
                throw IOException("The camera reports recordings but returned an empty file page. Refresh the list.")
            }
            val records = body.split(';').map(String::trim).filter(String::isNotEmpty)
            if (records.isEmpty() || records.size > MAX_FILES || body.length > 1_048_576) {
                throw IOException("The camera returned an invalid video list.")
            }
            // Keying by path means a video repeated across pages keeps its first position, but the
            // later copy is stored.
            HisiProtocol.files(body, "legacy").forEach { videos[it.path] = it }
            start = end
        }
        // Videos without a time sort last, and equal times are ordered by name, descending.
        return videos.values.sortedWith(
            compareByDescending<RemoteVideo> { it.timeMillis ?: Long.MIN_VALUE }.thenByDescending { it.name }
        )
    }
}

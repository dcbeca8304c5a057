/*
 * Builds request URLs for a camera's HISNET CGI commands and turns its text replies into device
 * details, recording folders, counts and video entries. Every outgoing command is checked against
 * a fixed table of allowed parameter keys and per-key value rules before its URL is built on
 * Rw4Urls.base. Replies are parsed either by variables, which accepts only a strict run of var
 * statements, or by paths for file lists, and both first reject oversized text. listVideos ties
 * these together: it reads the folder capability, then each folder's count, then that folder's
 * file list page by page through the caller's read function, merging entries by path and sorting
 * newest first.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.RemoteVideo
import com.example.dashcam.model.VideoKind
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl

object HisiProtocol {
    /**
     * Ceiling in characters for any reply, enforced by bounded before parsing starts.
     */
    private const val MAX_RESPONSE = 1_048_576
    private const val MAX_VARIABLES = 256
    private const val MAX_VALUE = 16_384
    private const val MAX_DIRECTORIES = 32
    /**
     * Caps a single range index in url, the entry count of one file list in paths, and the running
     * total across folders in listVideos.
     */
    private const val MAX_FILES = 10_000
    /**
     * Entries requested per page; a count of 450 gives the ranges 0-200, 200-400 and 400-450.
     */
    private const val PAGE_SIZE = 200
    private val identifier = Regex("")
    private val directoryName = Regex("")
    private val safeTypes = setOf(
        "MEDIAMODE", "Rec_Split_Time", "ANTIFLICKER", "AUDIO", "SCREEN_DORMANT",
        "GSR_SENSITIVITY", "", "FLIP"
    )
    /**
     * Each command maps to the exact key set it must carry; url compares sets for equality, so
     * both a missing key and an extra key fail.
     */
    private val parameterKeys = mapOf(
        "getdeviceattr" to emptySet(),
        "getdircapability" to emptySet(),
        "getdirfilecount" to setOf("-dir"),
        "getdirfilelist" to setOf("-dir", "-start", "-end"),
        "getfilecount" to emptySet(),
        "getfilelist" to setOf("-start", "-end"),
        "getfileinfo" to setOf("-name"),
        "getworkmode" to emptySet(), "getworkstate" to emptySet(),
        "getcommparamcapability" to setOf("-type"), "getcommparam" to setOf("-type"),
        "setcommparam" to setOf("-type", "-value"),
        "getcamparamcapability" to setOf("-workmode", "-type"),
        "getcamparam" to setOf("-workmode", "-type"),
        "setcamparam" to setOf("-workmode", "-type", "-value"),
        "workmodecmd" to setOf("-cmd"), "getcamnum" to emptySet(),
        "getpreviewcamid" to emptySet(), "getcamchnl" to setOf("-camid"),
        "voswitch" to emptySet()
    )
    private val videoExtensions = setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
    private val stamp = Regex("")
    private val timestamp = DateTimeFormatter.ofPattern("").withResolverStyle(ResolverStyle.STRICT)

    fun url(endpoint: DeviceEndpoint, cgi: String, params: Map<String, String> = emptyMap()): HttpUrl {
        val command = cgi.removeSuffix("")
        val allowed = parameterKeys[command] ?: throw HisiProtocolException("Unsupported camera command.")
        // For example, getdirfilelist with only -dir is rejected here before any value is looked
        // at.
        if (params.keys != allowed) throw HisiProtocolException("Invalid camera command parameters.")
        params.forEach { (key, value) ->
            if (value.isEmpty() || value.length > 4_096 || value.any { it < ' ' || it == '\u007F' })
                throw HisiProtocolException("Invalid camera command value.")
            when (key) {
                "-dir" -> requireDirectory(value)
                "-start", "-end" -> if (value.toIntOrNull() !in 0..MAX_FILES)
                    throw HisiProtocolException("Invalid camera file range.")
                "-name" -> Rw4Urls.validatePath(normalizePath(value))
                "-type" -> if (value !in safeTypes) throw HisiProtocolException("Unsupported camera setting.")
                "-workmode" -> if (value != "NORM_REC") throw HisiProtocolException("Unsupported camera recording mode.")
                "-cmd" -> if (value !in setOf("start", "stop")) throw HisiProtocolException("Unsupported camera recording command.")
                "-camid" -> if (value.toIntOrNull() !in 0..7) throw HisiProtocolException("Invalid camera channel.")
            }
        }
        // The table gives -start only to commands that also carry -end, and both were proven
        // numeric above, so getValue and toInt cannot fail here; start 200 with end 100 is
        // rejected.
        if (params.containsKey("-start") && params.getValue("-start").toInt() > params.getValue("-end").toInt())
            throw HisiProtocolException("Invalid camera file range.")
        return Rw4Urls.base(endpoint).newBuilder()
            .encodedPath("/cgi-bin/hisnet/$command" + "")
            .apply { params.forEach { (key, value) -> addQueryParameter(key, value) } }
            .build()
    }

    /** Parses a response made of `var name="value";` statements. */
    fun variables(text: String): Map<String, String> {
        bounded(text)
        val source = text.removePrefix("")
        // The local helpers share one cursor, index; the LinkedHashMap keeps variables in reply
        // order.
        val result = LinkedHashMap<String, String>(); var index = 0
        fun blank() { while (index < source.length && source[index].isWhitespace()) index++ }
        fun invalid(): Nothing = throw HisiProtocolException("The camera returned an invalid HISNET response.")
        blank()
        while (index < source.length) {
            // The keyword must be followed by whitespace, so "varx" is not read as a statement.
            if (!source.startsWith("var", index)) invalid(); index += 3
            if (index == source.length || !source[index].isWhitespace()) invalid()
            blank(); val start = index
            while (index < source.length && (source[index].isLetterOrDigit() || source[index] == '_')) index++
            val name = source.substring(start, index)
            // The name is scanned as letters, digits and underscores, then must also match
            // identifier; a repeated name or a 257th variable fails.
            if (!identifier.matches(name) || result.containsKey(name) || result.size >= MAX_VARIABLES) invalid()
            blank(); if (index >= source.length || source[index++] != '=') invalid()
            blank(); if (index >= source.length || source[index++] != '"') invalid()
            val valueStart = index
            while (index < source.length && source[index] != '"') {
                val character = source[index]
                // Backslashes are rejected, so escaped quotes are never supported. Because the
                // length test runs before each character is consumed, values of up to 16,384
                // characters pass.
                if (character == '\\' || character < ' ' || character == '\u007F' || index - valueStart >= MAX_VALUE) invalid()
                index++
            }
            // Running out of text before the closing quote means the value is unterminated.
            if (index >= source.length) invalid()
            result[name] = source.substring(valueStart, index++).trim()
            blank(); if (index >= source.length || source[index++] != ';') invalid()
            blank()
        }
        // Whitespace-only or empty text yields no variables and counts as invalid.
        if (result.isEmpty()) invalid()
        return result
    }

    /**
     * Model falls back from model to name and firmware from softversion to hardversion; the raw
     * reply is kept in DeviceInfo as well.
     */
    fun attributes(text: String): DeviceInfo {
        val server = variables(text)
        val model = server["model"].nonblank() ?: server["name"].nonblank()
            ?: throw HisiProtocolException("The camera did not return its HISNET model.")
        val firmware = server["softversion"].nonblank() ?: server["hardversion"].nonblank()
            ?: throw HisiProtocolException("The camera did not return its HISNET firmware version.")
        return DeviceInfo(firmware, model, text, CameraProtocol.HISILICON_HISNET)
    }

    fun directories(text: String): List<String> {
        val capability = variables(text)["capability"]
            ?: throw HisiProtocolException("The camera did not advertise its recording folders.")
        val values = capability.split(*charArrayOf()).map(String::trim).filter(String::isNotEmpty)
        // The limit is checked before duplicates are removed, so 33 entries fail even if many of
        // them repeat.
        if (values.size > MAX_DIRECTORIES) throw HisiProtocolException("The camera returned invalid recording folders.")
        values.forEach(::requireDirectory)
        return values.distinct()
    }

    /**
     * True when at least one non-blank piece is present; unlike directories, it neither checks
     * folder names nor counts them.
     */
    fun hasDirectoryCapability(text: String): Boolean =
        variables(text)["capability"]?.split(*charArrayOf())?.any { it.isNotBlank() } ?:
            throw HisiProtocolException("The camera did not advertise its recording folders.")

    /**
     * Anything missing, non-numeric or outside 0 to 10,000 throws rather than defaulting to zero.
     */
    fun fileCount(text: String): Int = variables(text)["count"]?.toIntOrNull()?.takeIf { it in 0..MAX_FILES }
        ?: throw HisiProtocolException("The camera returned an invalid video count.")

    fun files(text: String, directory: String): List<RemoteVideo> {
        requireDirectory(directory)
        return paths(text).mapNotNull { path ->
            val name = path.substringAfterLast('/')
            // Entries whose extension is not in videoExtensions are dropped, not rejected.
            if (name.substringAfterLast('.', "").lowercase(Locale.ROOT) !in videoExtensions) return@mapNotNull null
            // Segments combine the entry's parent folders with the requested directory name, so
            // either one can decide the kind and the channel.
            val segments = "${path.substringBeforeLast('/')}/$directory".lowercase(Locale.ROOT)
                .split(*charArrayOf()).filter(String::isNotEmpty).toSet()
            // Branch order matters: a path with both event and parking segments is classed as
            // EMERGENCY.
            val kind = when {
                "" in segments || "event" in segments -> VideoKind.EMERGENCY
                "parking" in segments || "park" in segments ||
                    path.lowercase(Locale.ROOT).let { "movie_fl" in it || "" in it } -> VideoKind.PARKING
                "norm" in segments || "normal" in segments -> VideoKind.NORMAL
                else -> VideoKind.OTHER
            }
            // A channel is named only when exactly one of front and back appears.
            val channel = when {
                "front" in segments && "back" !in segments -> "Front camera"
                "back" in segments && "front" !in segments -> "Rear camera"
                else -> "Unspecified channel"
            }
            // Under the strict resolver an impossible date throws DateTimeParseException, which
            // yields a null time instead of failing the whole page.
            val timeMillis = stamp.find(name)?.let { match ->
                try {
                    LocalDateTime.parse("" + match.groupValues[1] + match.groupValues[2], timestamp)
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                } catch (e: DateTimeParseException) {
                    null
                }
            }
            // The first 12 bytes of the path's SHA-256 give an id that stays stable for a given
            // path; masking with 0xFF treats each byte as unsigned.
            val id = MessageDigest.getInstance("SHA-256").digest(path.toByteArray(Charsets.UTF_8))
                .take(12).joinToString("") { "".format(Locale.ROOT, it.toInt() and 0xFF) }
            // Size is reported as -1.
            RemoteVideo("hisi-$id", path, name, timeMillis, -1, kind, channel, thumbnailPath = thumbnailPath(path))
        }.distinctBy { it.path }
    }

    /**
     * Returns null for non-video names; otherwise it drops the extension, appends a fixed suffix
     * and validates the result again.
     */
    fun thumbnailPath(path: String): String? {
        Rw4Urls.validatePath(path)
        val name = path.substringAfterLast('/')
        if (name.substringAfterLast('.', "").lowercase(Locale.ROOT) !in videoExtensions) return null
        val thumbnail = path.substringBeforeLast('.') + ""
        Rw4Urls.validatePath(thumbnail)
        return thumbnail
    }

    suspend fun listVideos(
        endpoint: DeviceEndpoint,
        generation: Long,
        read: suspend (HttpUrl, Long) -> String
    ): List<RemoteVideo> {
        // generation is passed unchanged to every read call.
        val capability = directories(read(url(endpoint, "getdircapability"), generation))
        val result = LinkedHashMap<String, RemoteVideo>(); var listed = 0
        capability.forEach { directory ->
            coroutineContext.ensureActive()
            // Folders containing a photo segment are skipped without requesting their count.
            if ("photo" in directory.lowercase(Locale.ROOT).split(*charArrayOf())) return@forEach
            val count = fileCount(read(url(endpoint, "getdirfilecount", mapOf("-dir" to directory)), generation))
            listed += count
            // The total runs across folders: with counts of 6,000 and then 5,000, the second
            // folder throws before any of its pages is read.
            if (listed > MAX_FILES) throw HisiProtocolException("The camera video library is too large to list safely.")
            for (start in 0 until count step PAGE_SIZE) {
                coroutineContext.ensureActive()
                val end = minOf(start + PAGE_SIZE, count)
                val page = read(url(endpoint, "getdirfilelist", mapOf(
                    "-dir" to directory, "-start" to start.toString(), "-end" to end.toString()
                )), generation)
                // An empty page contradicts the count and fails, but a page holding only non-video
                // entries is accepted and adds nothing.
                if (paths(page).isEmpty())
                    throw HisiProtocolException("The camera reports recordings but returned an empty file page. Refresh the list.")
                // Keying by path makes a repeated entry overwrite the earlier one while keeping
                // its original insertion slot.
                files(page, directory).forEach { result[it.path] = it }
            }
        }
        // Entries with no time sort last; ties are broken by name in descending order.
        return result.values.sortedWith(
            compareByDescending<RemoteVideo> { it.timeMillis ?: Long.MIN_VALUE }.thenByDescending { it.name }
        )
    }

    private fun paths(text: String): List<String> {
        bounded(text)
        val source = text.removePrefix("").split(*charArrayOf()).map(String::trim).filter(String::isNotEmpty)
        // The entry count is checked before normalization, so an oversized list fails without any
        // path being validated.
        if (source.size > MAX_FILES) throw HisiProtocolException("The camera returned too many file entries.")
        return source.map(::normalizePath)
    }

    private fun normalizePath(raw: String): String {
        // URL schemes, leading double slashes, quotes, backslashes and angle brackets are refused
        // before validatePath runs.
        if (raw.isEmpty() || raw.length > 4_096 || raw.contains("://") || raw.startsWith("//") ||
            raw.any { it == '"' || it == '\\' || it == '<' || it == '>' })
            throw HisiProtocolException("The camera returned an unsafe file path.")
        // Relative entries gain a leading slash, so "sd/norm/a" becomes "/sd/norm/a".
        val path = if (raw.startsWith('/')) raw else "/$raw"
        Rw4Urls.validatePath(path); return path
    }

    private fun requireDirectory(value: String) {
        if (!directoryName.matches(value)) throw HisiProtocolException("The camera returned an unsafe recording folder.")
    }

    private fun bounded(text: String) {
        if (text.length > MAX_RESPONSE) throw HisiProtocolException("The camera response is too large.")
    }

    /**
     * The literal text "null" is treated the same as a missing or blank value.
     */
    private fun String?.nonblank(): String? = this?.takeIf { it.isNotBlank() && it != "null" }
}

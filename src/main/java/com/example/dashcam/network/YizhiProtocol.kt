/*
 * Builds checked request URLs for a dashcam's `/app/` command API and turns its JSON replies into
 * model types: device identity, live stream address, recording state, setting values, the settings
 * menu and file listings. Every parser first passes the text through `result`, which accepts only
 * a reply whose `result` code is 0. Malformed or out-of-range data raises
 * `SchemeProtocolException`, mostly through `invalid`. URL building depends on `Rw4Urls` for the
 * base address and thumbnail path checks, and file parsing depends on `MstarProtocol.path` to
 * normalise names.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.CameraSettingOption
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.RemoteVideo
import com.example.dashcam.model.VideoKind
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URI
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object YizhiProtocol {
    /**
     * `url` is the address exactly as the camera sent it; `port` is the URI's port, or 554 when
     * the URI names none.
     */
    data class Stream(val url: String, val port: Int)
    /**
     * `count` is the number of entries in the matching folder groups, including files later
     * skipped by the extension filter; `paths` likewise holds every normalised path, not just
     * those that became videos.
     */
    data class FilePage(val videos: List<RemoteVideo>, val count: Int, val paths: List<String>)

    /**
     * `url` accepts only the union of these two command sets and throws for any other command.
     */
    private val reads = setOf("getmediainfo", "getdeviceattr", "getparamitems", "getparamvalue", "getproductinfo", "getfilelist", "getthumbnail")
    private val writes = setOf("setparamvalue", "setting", "playback", "enterrecorder", "exitrecorder")

    /**
     * Maps setting keys to display labels; `url` also uses these keys, plus `rec` and `switchcam`,
     * as the only parameters `setparamvalue` may change.
     */
    val safeSettings = linkedMapOf(
        "rec_resolution" to "Video resolution",
        "rec_split_duration" to "Loop recording",
        "" to "Record audio",
        "screen_standby" to "Screen timeout",
        "gsr_sensitivity" to "G-sensor sensitivity",
        "" to "Date stamp",
        "light_fre" to "Light frequency",
        "" to "Wide dynamic range",
        "speed_unit" to "Speed unit",
    )

    /**
     * Checks in three stages before building: the command is known, the parameter names match the
     * command's set exactly and the values are well formed, then per-command value rules apply.
     * For example, `getfilelist` with folder `loop`, start 0 and end 50 passes, but end 51 fails
     * because the window would span more than 50.
     */
    fun url(endpoint: DeviceEndpoint, command: String, params: Map<String, String> = emptyMap()): HttpUrl {
        if (command !in reads + writes) throw SchemeProtocolException("Unsupported Yizhi camera command.")
        // Each command accepts exactly this set of query parameters.
        val parameters = when (command) {
            "getparamitems", "getparamvalue" -> setOf("param")
            "setparamvalue" -> setOf("param", "value")
            "getthumbnail" -> setOf("file")
            "getfilelist" -> setOf("folder", "start", "end")
            "playback", "setting" -> setOf("param")
            else -> emptySet()
        }
        /**
         * Equality of the key sets rejects both extra and missing parameters; each value must be
         * non-empty, at most 4096 characters, and free of characters below space.
         */
        val safeValues = params.keys == parameters && params.values.all {
            it.isNotEmpty() && it.length <= 4096 && it.all { c -> c >= ' ' }
        }
        if (!safeValues) throw SchemeProtocolException("Invalid Yizhi camera parameters.")
        when (command) {
            "getparamitems" -> if (params["param"] != "all") invalid()
            "getparamvalue" -> if (params["param"] !in setOf("all", "rec")) invalid()
            "setparamvalue" -> {
                // The value must parse as an integer in 0..65535; for `rec` it must also be
                // exactly "0" or "1".
                val value = params["value"]?.toIntOrNull()
                if (
                    params["param"] !in safeSettings.keys + setOf("rec", "switchcam") ||
                    value == null || value !in 0..65535 || params["param"] == "rec" && params["value"] !in setOf("0", "1")
                ) invalid()
            }
            "getthumbnail" -> Rw4Urls.validatePath(requireNotNull(params["file"]))
            "getfilelist" -> {
                // The window needs start in 0..10000, end no smaller than start, end at most
                // 10050, and a span of at most 50; start 10000 with end 10050 is the largest
                // accepted window.
                val start = params["start"]?.toIntOrNull()
                val end = params["end"]?.toIntOrNull()
                if (params["folder"] !in setOf("loop", "", "park", "event") || start == null || end == null ||
                    start !in 0..10000 || end < start || end > 10050 || end - start > 50
                ) invalid()
            }
            "playback", "setting" -> if (params["param"] !in setOf("enter", "exit")) invalid()
        }
        /**
         * `addQueryParameter` percent-encodes each name and value, so the checked strings are sent
         * encoded.
         */
        return Rw4Urls.base(endpoint).newBuilder().encodedPath("/app/$command").apply {
            params.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
    }

    /**
     * The version comes from `softver`, then from a token of another info field, then from
     * `hwver`. A reply is rejected only when no version is found and `uuid` is also blank.
     */
    fun identity(text: String): DeviceInfo {
        val json = result(text).optJSONObject("info") ?: invalid()
        val softVersion = json.optString("softver").takeIf(String::isNotBlank)
        val model = json.optString("8567").takeIf(String::isNotBlank)
        val version = softVersion ?: model?.split(*charArrayOf())?.getOrNull(7) ?: json.optString("hwver").takeIf(String::isNotBlank)
        if (version == null && json.optString("uuid").isBlank()) invalid()
        // The model is the token at position 5 of the same split, or null; the full reply text is
        // kept in the result.
        return DeviceInfo(version.orEmpty(), model?.split(*charArrayOf())?.getOrNull(5), text, CameraProtocol.YIZHI)
    }

    /**
     * The address must parse as a URI with the expected scheme and must point at the same host as
     * the endpoint, compared ignoring case. It must carry no user info or fragment, have a
     * non-empty path, contain no control characters, and be at most 4096 characters long.
     */
    fun stream(endpoint: DeviceEndpoint, text: String): Stream {
        val json = result(text).optJSONObject("info") ?: invalid()
        val raw = json.optString("")
        val uri = runCatching { URI(raw) }.getOrElse { invalid() }
        val port = if (uri.port == -1) 554 else uri.port
        if (
            uri.scheme != "" || !uri.host.equals(endpoint.host, ignoreCase = true) ||
            uri.rawUserInfo != null || uri.rawFragment != null || port !in 1..65535 ||
            uri.rawPath.isNullOrEmpty() || raw.any { it < ' ' } || raw.length > 4096
        ) throw SchemeProtocolException("The camera returned an unsafe live stream address.")
        return Stream(raw, port)
    }

    /**
     * A `value` of 1 gives true and 0 gives false; any other integer, or a missing or non-numeric
     * value, gives null.
     */
    fun recording(text: String): Boolean? = (result(text).optJSONObject("info") ?: invalid()).integer("value")?.let {
        when (it) { 1 -> true; 0 -> false; else -> null }
    }

    /**
     * Expects an array of at most 128 objects, each with a non-empty name and an integer value. A
     * repeated name makes `put` return the earlier value and rejects the whole reply.
     */
    fun values(text: String): Map<String, Int> {
        val items = result(text).optJSONArray("info") ?: invalid()
        if (items.length() > 128) invalid()
        return buildMap {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: invalid()
                val name = item.optString("name")
                val value = item.integer("value") ?: invalid()
                if (name.isEmpty() || put(name, value) != null) invalid()
            }
        }
    }

    /**
     * Entries without both `index` and `items` arrays are skipped rather than rejected. Each kept
     * entry needs arrays of equal length up to 128, values in 0..65535, non-blank labels of at
     * most 256 characters, no repeated index value, and a unique non-empty name.
     */
    fun menu(text: String): Map<String, List<CameraSettingOption>> {
        val items = result(text).optJSONArray("info") ?: invalid()
        if (items.length() > 128) invalid()
        return buildMap {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: invalid()
                val name = item.optString("name")
                val indexes = item.optJSONArray("index") ?: continue
                val labels = item.optJSONArray("items") ?: continue
                if (indexes.length() != labels.length() || indexes.length() > 128) invalid()
                val options = (0 until indexes.length()).map { offset ->
                    val value = indexes.integerFrom(offset) ?: invalid()
                    if (value < 0 || value > 65535) invalid()
                    val label = labels.optString(offset).takeIf { it.isNotBlank() && it.length <= 256 } ?: invalid()
                    CameraSettingOption(value, english(label, value), value.toString())
                }
                if (options.map { it.index }.distinct().size != options.size) invalid()
                if (name.isEmpty() || put(name, options) != null) invalid()
            }
        }
    }

    @Throws(SchemeProtocolException::class, UnsupportedEncodingException::class)
    fun files(text: String, folder: String): FilePage {
        val groups = result(text).optJSONArray("info") ?: invalid()
        if (groups.length() > 32) invalid()
        val videos = mutableListOf<RemoteVideo>()
        val paths = mutableListOf<String>()
        var count = 0
        for (groupIndex in 0 until groups.length()) {
            val group = groups.optJSONObject(groupIndex) ?: invalid()
            // Groups for other folders are skipped, but each one must still be a JSON object.
            if (group.optString("folder") != folder) continue
            val files = group.optJSONArray("files") ?: invalid()
            if (files.length() > 1000) invalid()
            // Counted before the extension filter, so `count` can exceed the number of videos
            // returned.
            count += files.length()
            for (index in 0 until files.length()) {
                val item = files.optJSONObject(index) ?: invalid()
                val file = item.optString("name")
                if (file.isEmpty()) invalid()
                val path = MstarProtocol.path(file)
                paths += path
                val name = path.substringAfterLast('/')
                // Only names whose lower-cased extension is in this set become videos; their paths
                // were already recorded above.
                if (name.substringAfterLast('.', "").lowercase(Locale.US) !in setOf("", "", "", "", "", "")) continue
                // The camera reports sizes in KiB.
                val size = item.long("size")?.takeIf { it in 0..9007199254740991L }
                // A `createtimestr` that parses is read in the system time zone. If it is missing
                // or fails to parse, `createtime` in seconds is used and multiplied by 1000; for
                // example, 1000 becomes 1000000 ms. The upper bound keeps that multiplication from
                // overflowing.
                val date = item.optString("createtimestr").takeIf(String::isNotEmpty)?.let {
                    runCatching {
                        LocalDateTime.parse(it, DateTimeFormatter.ofPattern(""))
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    }.getOrNull()
                } ?: item.long("createtime")?.takeIf { it in 0..Long.MAX_VALUE / 1000L }?.times(1000)
                // Both `emr` and `event` map to the emergency kind. Sizes are capped at 2^53−1
                // KiB, so multiplying by 1024 still fits in a Long. `type` falls back to -1.
                videos += RemoteVideo(
                    id = "" + path,
                    path = path,
                    name = name,
                    timeMillis = date,
                    type = item.integer("type") ?: -1,
                    kind = when (folder) { "emr" -> VideoKind.EMERGENCY; "park" -> VideoKind.PARKING; "event" -> VideoKind.EMERGENCY; else -> VideoKind.NORMAL },
                    channelLabel = "Camera",
                    sizeBytes = size?.times(1024),
                    thumbnailPath = "/app/getthumbnail?file=$path",
                )
            }
        }
        return FilePage(videos, count, paths)
    }

    /**
     * Rejects blank text, text over 1048576 characters, and anything that is not a JSON object. A
     * missing or non-zero `result` raises the distinct "rejected the request" error instead of the
     * invalid-data one.
     */
    fun result(text: String): JSONObject {
        if (text.isBlank() || text.length > 1048576) invalid()
        val json = runCatching { JSONObject(text) }.getOrElse { invalid() }
        val value = json.integer("result")
        if (value == null || value != 0) throw SchemeProtocolException("The Yizhi camera rejected the request.")
        return json
    }

    /**
     * Values outside the Int range return null rather than wrapping.
     */
    private fun JSONObject.integer(name: String): Int? {
        return long(name)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
    }
    /**
     * Accepts JSON integers and numeric strings; decimals, booleans, missing keys and other types
     * give null.
     */
    private fun JSONObject.long(name: String): Long? {
        return when (val value = opt(name)) { is Int -> value.toLong(); is Long -> value; is String -> value.toLongOrNull(); else -> null }
    }
    /**
     * A Long is accepted only within 0..65535, while Int and string values pass through unbounded
     * here and are range-checked by the caller.
     */
    private fun JSONArray.integerFrom(index: Int): Int? {
        return when (val value = opt(index)) { is Int -> value; is Long -> value.takeIf { it in 0..65535L }?.toInt(); is String -> value.toIntOrNull(); else -> null }
    }

    /**
     * Known labels are replaced by fixed text. Any other label is kept if it is entirely printable
     * ASCII; otherwise it becomes "Option" plus the value, so value 3 gives "Option 3".
     */
    private fun english(value: String, index: Int): String = when (value) {
        "中" -> "Medium"; "低" -> ""; "高" -> "High"; "开" -> ""; "关" -> "Off"
        "开启" -> ""; "关闭" -> "Off"
        else -> if (value.all { it.code in 0x20..0x7E }) value else "Option $index"
    }
    /**
     * Returns `Nothing`, which lets it end elvis chains and satisfy any expected return type.
     */
    private fun invalid(): Nothing = throw SchemeProtocolException("The camera returned invalid Yizhi data.")
}

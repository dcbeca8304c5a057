/*
 * Reads and changes a dashcam's live-preview streams, its settings and its recording state over
 * CGI-style HTTP requests, with command names, parameters and stream ids chosen by the v200 flag.
 * Each public suspend operation except defaultLivePreview runs under the shared mutex. Reads go
 * through request and writes through write, and both call io.checkCurrent around the network call.
 * A write is followed by confirm polling and then a full settings re-read, and the operation fails
 * unless both show the new value. Reads use partial, which turns single failures into user
 * messages and read-only or missing items instead of failing the whole result.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraSetting
import com.example.dashcam.model.CameraSettingOption
import com.example.dashcam.model.CameraSettings
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.LiveChannel
import com.example.dashcam.model.LivePreviewConfig
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl

/**
 * The mutex comes from the constructor, so every call that locks it is serialized with any other
 * holder of the same instance.
 */
internal class HisiLegacyControls(
    private val endpoint: DeviceEndpoint,
    private val io: SchemeIo,
    private val v200: Boolean,
    private val mutex: Mutex
) {
    /**
     * command is the numeric id callers pass to updateSetting. get, set and capability name CGIs,
     * and params is sent with each of them. valueKey names the parameter that carries the new
     * value on set. binary marks settings whose "0" and "1" are labelled Off and On.
     */
    private data class Spec(
        val command: Int,
        val label: String,
        val get: String,
        val set: String,
        val params: Map<String, String> = emptyMap(),
        val capability: String? = null,
        val valueKey: String = "-value",
        val binary: Boolean = false
    )

    /**
     * raw keeps the unparsed getworkstate response so settings can expose it as rawStatus.
     */
    private data class State(
        val recording: Boolean,
        val raw: String
    )

    /**
     * The spec list is fixed per instance: v200 uses 62xxx commands and the other variant uses
     * 61xxx. A command from the other range is therefore rejected by updateSetting.
     */
    private val specs: List<Spec> = if (v200) {
        listOf(
            Spec(62001, "Video resolution", "getworkmodeparam", "setworkmodeparam", mapOf("-workmode" to "NORM_REC", "-type" to "MEDIAMODE"), "getworkmodeparamcapability"),
            Spec(62002, "Loop recording duration", "getworkmodeparam", "setworkmodeparam", mapOf("-workmode" to "LOOP_REC", "-type" to "LOOP_TYPE"), "getworkmodeparamcapability"),
            Spec(62003, "Record audio", "getworkmodeparam", "setworkmodeparam", mapOf("-workmode" to "NORM_REC", "-type" to "AUDIO"), "getworkmodeparamcapability", binary = true),
            Spec(62004, "Date stamp", "getworkmodeparam", "setworkmodeparam", mapOf("-workmode" to "NORM_REC", "-type" to "TIME_OSD"), "getworkmodeparamcapability", binary = true),
            Spec(62005, "Screen timeout", "getcommparam", "setcommparam", mapOf("-type" to "SCREEN_DORMANT"), "getcommparamcapability"),
            Spec(62006, "Volume", "getcommparam", "setcommparam", mapOf("-type" to "VOLUME"), "getcommparamcapability"),
            Spec(62007, "Image stabilization", "getworkmodeparam", "setworkmodeparam", mapOf("-workmode" to "NORM_REC", "-type" to "DIS"), "getworkmodeparamcapability", binary = true),
            Spec(62008, "Lens correction", "getworkmodeparam", "setworkmodeparam", mapOf("-workmode" to "NORM_REC", "-type" to "LDC"), "getworkmodeparamcapability", binary = true)
        )
    } else {
        // Four of these specs have no capability CGI, so their options can only come from the 0/1
        // fallback in setting.
        listOf(
            Spec(61001, "Video resolution", "getparameter", "setparameter", mapOf("-workmode" to "20", "-type" to "0"), "getcapability"),
            Spec(61002, "Loop recording duration", "getparameter", "setparameter", mapOf("-workmode" to "21", "-type" to "7"), "getcapability"),
            Spec(61003, "Record audio", "getaudioencode", "setaudioencode", valueKey = "-enable", binary = true),
            Spec(61004, "Date stamp", "gettimeosd", "settimeosd", valueKey = "-enable", binary = true),
            Spec(61005, "Rotate image", "getflip", "setflip", valueKey = "-enable", binary = true),
            Spec(61006, "Loop recording", "getlooprecord", "setlooprecord", valueKey = "-enable", binary = true)
        )
    }
    /**
     * Holds the bare stream number without the "stream:" prefix. Only selectLiveChannel changes
     * it.
     */
    private var selectedStream = if (v200) "12" else "5"

    fun defaultLivePreview(): LivePreviewConfig {
        io.checkCurrent()
        val host = Rw4Urls.base(endpoint).host
        val streams = if (v200) listOf("12", "11") else listOf("5", "12", "0", "1", "11")
        return LivePreviewConfig(
            streams.mapIndexed { index, stream ->
                LiveChannel(
                    "stream:$stream",
                    if (v200) if (stream == "12") "Standard stream" else "High quality stream" else "Stream ${index + 1}",
                    "rtsp://$host:554/livestream/$stream"
                )
            },
            "stream:$selectedStream",
            null,
            io.generation
        )
    }

    suspend fun prepareLivePreview(): LivePreviewConfig = mutex.withLock {
        val messages = mutableListOf<String>()
        // A failed state read does not fail the preview. It adds a message and leaves recording
        // null.
        val status = partial(messages, "Recording state could not be verified.") { state() }
        io.checkCurrent()
        defaultLivePreview().copy(recording = status?.recording, messages = messages)
    }

    suspend fun selectLiveChannel(id: String): LivePreviewConfig = mutex.withLock {
        // The id is validated against the current channel list before selectedStream is assigned,
        // so an unknown id leaves the selection unchanged.
        defaultLivePreview().channels.find { it.id == id }
            ?: throw IOException("That stream is not available for this camera.")
        selectedStream = id.substringAfter(':')
        io.checkCurrent()
        defaultLivePreview()
    }

    suspend fun readSettings(): CameraSettings = mutex.withLock { settings() }

    /**
     * Steps run in order: find the spec, re-read that setting, require a matched current value and
     * an offered index, require that the camera is not recording, write, poll until get returns
     * the new raw value, then re-read all settings. index is resolved against the options from
     * this fresh read, not any earlier one.
     */
    suspend fun updateSetting(command: Int, index: Int): CameraSettings = mutex.withLock {
        val spec = specs.find { it.command == command } ?: throw IOException("This setting is not available for this camera.")
        val current = setting(spec)
        if (current.selectedIndex == null) throw IOException("The current setting could not be verified. Refresh to check.")
        val option = current.options.find { it.index == index } ?: throw IOException("That value was not offered by the camera. Refresh its settings.")
        if (state().recording) throw IOException("Stop recording before changing camera settings.")
        // The value pair is added last, so it replaces any params entry with the same key.
        write(spec.set, spec.params + (spec.valueKey to option.rawId))
        confirm {
            HisiProtocol.variables(request(spec.get, spec.params))["value"] == option.rawId
        }
        // If the changed setting is missing from the re-read or has no matched value, changed is
        // null and the update fails.
        settings().also { refreshed ->
            val changed = refreshed.items.find { it.command == command }
                ?.let { item -> item.options.find { it.index == item.selectedIndex }?.rawId }
            if (changed != option.rawId) throw IOException("The new setting could not be verified. Refresh to check.")
        }
    }

    /**
     * When the camera already reports the requested state, no command is sent, but settings are
     * still re-read and checked.
     */
    suspend fun setRecording(recording: Boolean): CameraSettings = mutex.withLock {
        val status = state()
        if (status.recording != recording) {
            val command = if (recording) "start" else "stop"
            if (v200) {
                write("workmodecmd", mapOf("-cmd" to command))
            } else {
                val device = HisiProtocol.variables(request("getdeviceattr"))
                val capabilities = HisiProtocol.variables(request("getdevcapabilities"))["devcapabilities"]
                    ?: throw IOException("The camera's recording controls could not be verified.")
                // Devices of type 34220 and those without work modes use the plain record command
                if (device["type"] == "34220" || !capabilities.contains("workmode")) {
                    write("record", mapOf("-cmd" to command))
                } else {
                    // Maps the numeric legacy work mode to the record2 type. For example, "21"
                    // becomes "loop". Any other mode stops the operation before a write is sent.
                    val mode = when (HisiProtocol.variables(request("getworkmode"))["workmode"]) {
                        "20" -> "common"
                        "21" -> "loop"
                        "22" -> "timelapse"
                        "23" -> "recsnap"
                        "24" -> "slow"
                        else -> throw IOException("Select a video recording mode on the camera first.")
                    }
                    write("record2", mapOf("-type" to mode, "-cmd" to command))
                }
            }
            confirm { state().recording == recording }
        }
        settings().also { if (it.recording != recording) throw IOException("The recording state changed again. Refresh to check.") }
    }

    /**
     * Each spec is read on its own. A spec whose read fails adds a message and is skipped, and a
     * spec with no options is dropped. An item is writable only when recording is known to be
     * false and its current value matched an option. distinct collapses the message that each
     * failing spec adds.
     */
    private suspend fun settings(): CameraSettings {
        io.checkCurrent()
        val messages = mutableListOf<String>()
        val status = partial(messages, "Recording state could not be verified. Settings are read-only.") { state() }
        val items = specs.mapNotNull { spec ->
            partial(messages, "Some camera settings are unavailable on this firmware.") {
                setting(spec)
            }?.takeIf { it.options.isNotEmpty() }?.let {
                it.copy(
                    writable = status != null && !status.recording && it.selectedIndex != null
                )
            }
        }
        io.checkCurrent()
        if (items.isEmpty()) messages += "This firmware did not offer any supported camera settings."
        if (items.any { it.selectedIndex == null }) {
            messages += "Some current setting values could not be verified. Those settings are read-only."
        }
        return CameraSettings(
            items = items,
            recording = status?.recording,
            generation = io.generation,
            rawStatus = status?.raw.orEmpty(),
            messages = messages.distinct()
        )
    }

    private suspend fun setting(spec: Spec): CameraSetting {
        io.checkCurrent()
        // A failed capability request is tolerated only for binary specs, which can still use the
        // 0/1 fallback. Other specs rethrow the error, and settings turns it into a message.
        val raw = spec.capability?.let { capability ->
            try {
                HisiProtocol.variables(request(capability, spec.params))["capability"]
            } catch (error: IOException) {
                io.checkCurrent()
                if (spec.binary) null else throw error
            }
        }
        // A failed value read leaves current null, so selectedIndex becomes null and the item is
        // read-only.
        val current = try {
            HisiProtocol.variables(request(spec.get, spec.params))["value"]
        } catch (_: IOException) {
            io.checkCurrent()
            null
        }
        // Binary settings without a capability list fall back to plain 0/1 when the current value fits
        val rawOptions = if (raw.isNullOrBlank() && spec.binary && current in listOf("0", "1")) {
            listOf("0", "1")
        } else {
            // For example, " 1080P, 720P,,1080P" gives ["1080P", "720P"]. Order is kept and empty
            // entries and duplicates are removed.
            raw.orEmpty().split(',').map { it.trim() }.filter(String::isNotEmpty).distinct()
        }
        // More than 64 options, any option over 256 characters, or any control character rejects
        // the whole setting.
        if (rawOptions.size > 64 || rawOptions.any { it.length > 256 || it.any { c -> c.code < 32 || c.code == 127 } }) {
            throw IOException("The camera returned invalid setting options.")
        }
        val options = rawOptions.mapIndexed { index, option ->
            val label = when {
                spec.binary && option == "0" -> "Off"
                spec.binary && option == "1" -> "On"
                // Non-ASCII or long options get a generic label, while rawId keeps the exact text
                // to send back.
                option.all { it.code in 32..126 } && option.length <= 120 -> option
                else -> "Option ${index + 1}"
            }
            CameraSettingOption(index, label, option)
        }
        io.checkCurrent()
        // writable starts false here. Only settings decides it, using the recording state.
        return CameraSetting(
            spec.command,
            spec.label,
            options,
            options.find { it.rawId == current }?.index,
            false
        )
    }

    /**
     * A missing or unexpected workmode, running or state value throws rather than guessing. In
     * v200, only the listed video modes count as a recording mode.
     */
    private suspend fun state(): State {
        val raw = request("getworkstate")
        val values = HisiProtocol.variables(raw)
        val recording = if (v200) {
            if (values["workmode"] !in listOf("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC")) {
                throw IOException("Select a video recording mode on the camera first.")
            }
            when (values["running"]) {
                "true" -> true
                "false" -> false
                else -> throw IOException("The camera's recording state could not be verified.")
            }
        } else {
            when (values["state"]) {
                "idle" -> false
                "record" -> true
                else -> throw IOException("The camera's recording state could not be verified.")
            }
        }
        return State(recording, raw)
    }

    private fun url(cgi: String, params: Map<String, String>): HttpUrl =
        if (v200) HisiV200Protocol.url(endpoint, cgi, params)
        else HisiLegacyProtocol.url(endpoint, cgi, params)

    private suspend fun request(cgi: String, params: Map<String, String> = emptyMap()): String {
        io.checkCurrent()
        return io.get(url(cgi, params)).also { io.checkCurrent() }
    }

    private suspend fun write(cgi: String, params: Map<String, String>) {
        io.checkCurrent()
        // The write goes through io.writeGet instead of io.get, so io handles writes separately
        // from reads.
        val raw = io.writeGet(url(cgi, params))
        io.checkCurrent()
        val result = Regex("(?:var\\s+)?SvrFuncResult\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
            .find(raw)?.groupValues?.get(1)
        // A response without SvrFuncResult counts as success. Any value other than "0" is a
        // rejection.
        if (result != null && result != "0") throw IOException("The camera rejected this request. Refresh to check.")
    }

    // Polls the check up to three times, 200 ms apart, until the camera reports the change
    private suspend fun confirm(check: suspend () -> Boolean) {
        // The delay comes before the second and third checks only, so the total wait is at most
        // 400 ms. An IOException thrown by check is not caught here, so it ends the polling at
        // once.
        repeat(3) { attempt ->
            if (attempt > 0) delay(200)
            if (check()) {
                io.checkCurrent()
                return
            }
        }
        throw IOException("The camera did not confirm the change. Refresh to check.")
    }

    // Runs the operation; on I/O failure records the message and yields null instead of failing
    private suspend fun <T> partial(
        messages: MutableList<String>,
        message: String,
        operation: suspend () -> T
    ): T? = try {
        // Only IOException is caught. Any other exception, including coroutine cancellation, still
        // propagates.
        operation()
    } catch (error: IOException) {
        // checkCurrent runs before the message is recorded, so an exception from it replaces the
        // null result.
        io.checkCurrent()
        messages += message
        null
    }

}

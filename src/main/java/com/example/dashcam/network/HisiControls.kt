/*
 * Drives a dashcam's CGI-style HTTP interface to read and change a fixed set of settings, start or
 * stop recording, and build RTSP live-preview channels. Each public call switches to
 * Dispatchers.IO, holds one mutex, and takes a connection generation from verify that every
 * request rechecks before and after it runs, so a network change aborts the whole operation. Every
 * change is sent, then polled until the camera reports the new state, and then a full settings or
 * live read is returned. Optional reads that fail become user messages through partial instead of
 * failing the call.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraSetting
import com.example.dashcam.model.CameraSettingOption
import com.example.dashcam.model.CameraSettings
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.LiveChannel
import com.example.dashcam.model.LivePreviewConfig
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl

/**
 * verify yields the endpoint's current connection generation and is compared against the value
 * captured at the start of an operation; read fetches a URL's body and is handed that same
 * generation.
 */
internal class HisiControls(
    private val verify: (DeviceEndpoint) -> Long,
    private val read: suspend (HttpUrl, Long) -> String
) {
    /**
     * Shared by every public method, so one call's command and its confirming reads never
     * interleave with another call's requests on this instance.
     */
    private val mutex = Mutex()
    /**
     * The only settings offered: command is the id updateSetting matches, type is sent as -type
     * and prefixes raw dumps, and camera selects the camparam CGIs plus a fixed -workmode of
     * NORM_REC instead of the commparam ones.
     */
    private val specs = listOf(
        SettingSpec(60001, "Video resolution", "MEDIAMODE", camera = true),
        SettingSpec(60002, "Loop recording", "Rec_Split_Time", camera = true),
        SettingSpec(60003, "Record audio", "AUDIO", camera = false),
        SettingSpec(60004, "Screen timeout", "SCREEN_DORMANT", camera = false),
        SettingSpec(60005, "G-sensor sensitivity", "GSR_SENSITIVITY", camera = false)
    )

    /**
     * Placeholder shown before any request is made: no channels, no recording state, but a
     * generation taken from verify now.
     */
    fun defaultLivePreview(endpoint: DeviceEndpoint) = LivePreviewConfig(
        channels = emptyList(),
        selectedId = "",
        recording = null,
        generation = verify(endpoint),
        messages = listOf("Reading the camera's live stream information.")
    )

    suspend fun readSettings(endpoint: DeviceEndpoint): CameraSettings = withContext(Dispatchers.IO) {
        mutex.withLock {
            settings(endpoint, verify(endpoint))
        }
    }

    /**
     * Every step re-reads from the camera instead of trusting the caller's view, so index is
     * checked against the option list the camera offers right now.
     */
    suspend fun updateSetting(endpoint: DeviceEndpoint, command: Int, index: Int): CameraSettings =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // An unknown command fails before any request is sent.
                val spec = specs.firstOrNull { it.command == command }
                    ?: throw IOException("This camera setting is not available in this app.")
                val generation = verify(endpoint)
                // index is a position in the deduplicated capability list, so it only means the
                // same value if that list has not changed since the caller read it.
                val current = readSetting(endpoint, spec, generation)
                val option = current.options.firstOrNull { it.index == index }
                    ?: throw IOException("That value was not offered by the camera. Refresh its settings.")
                // Same rule that makes settings mark an item read-only: without a readable current
                // value, a change could not be compared against anything.
                if (current.selectedIndex == null) {
                    throw IOException("The current setting could not be verified. Refresh to check.")
                }
                // Any failure to read the work state also throws here, so changes are refused
                // whenever recording cannot be ruled out.
                val work = workState(endpoint, generation)
                if (work.recording) {
                    throw IOException("Stop recording before changing camera settings.")
                }

                // For a camera spec such as MEDIAMODE this becomes -workmode NORM_REC, -type
                // MEDIAMODE and -value set to the chosen option's raw id.
                val params = settingParams(spec) + ("-value" to option.rawId)
                acknowledge(
                    request(
                        endpoint,
                        if (spec.camera) "setcamparam" else "setcommparam",
                        params,
                        generation
                    )
                )
                // Up to three reads must return the exact raw id before the full re-read below
                // runs.
                confirmValue(endpoint, spec, option.rawId, generation)
                // selectedRawId is null when the setting vanished or has no readable selection,
                // which also counts as a mismatch and throws.
                settings(endpoint, generation).also { result ->
                    val selectedRawId = result.items.firstOrNull { it.command == command }
                        ?.let { setting -> setting.options.firstOrNull { it.index == setting.selectedIndex }?.rawId }
                    if (selectedRawId != option.rawId) {
                        throw IOException("The new setting could not be verified. Refresh to check.")
                    }
                }
            }
        }

    /**
     * When the camera already reports the requested state, no command is sent and the call only
     * returns a fresh settings read.
     */
    suspend fun setRecording(endpoint: DeviceEndpoint, recording: Boolean): CameraSettings =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val generation = verify(endpoint)
                val current = workState(endpoint, generation)
                if (current.recording != recording) {
                    acknowledge(
                        request(
                            endpoint,
                            "workmodecmd",
                            mapOf("-cmd" to if (recording) "start" else "stop"),
                            generation
                        )
                    )
                    // Poll until the camera reports the requested state
                    var confirmed = false
                    // Three checks with 200 ms between the later ones, so at most about 400 ms of
                    // waiting beyond the request times.
                    for (attempt in 0 until 3) {
                        if (attempt > 0) delay(200)
                        if (workState(endpoint, generation).recording == recording) {
                            confirmed = true
                            break
                        }
                    }
                    if (!confirmed) {
                        throw IOException("The camera did not confirm the new recording state. Refresh to check.")
                    }
                }
                // result.recording is null when the work-state read failed inside settings, and
                // null never equals the requested Boolean, so that case throws too.
                settings(endpoint, generation).also { result ->
                    if (result.recording != recording) {
                        throw IOException("The recording state changed again. Refresh to check.")
                    }
                }
            }
        }

    suspend fun prepareLivePreview(endpoint: DeviceEndpoint): LivePreviewConfig =
        withContext(Dispatchers.IO) {
            mutex.withLock { live(endpoint, verify(endpoint)) }
        }

    suspend fun selectLiveChannel(endpoint: DeviceEndpoint, channelId: String): LivePreviewConfig =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val generation = verify(endpoint)
                var config = live(endpoint, generation)
                val channel = config.channels.firstOrNull { it.id == channelId }
                    ?: throw IOException("That camera channel is no longer available. Refresh live view.")
                // Selecting the channel that is already active sends nothing.
                if (config.selectedId == channel.id) return@withLock config
                // voswitch is sent with no target, so it is only used when there are exactly two
                // channels and the current selection is one of them.
                if (config.channels.size != 2 || config.channels.none { it.id == config.selectedId }) {
                    throw IOException("This firmware did not offer a supported camera switch.")
                }
                acknowledge(request(endpoint, "voswitch", emptyMap(), generation))
                config = live(endpoint, generation)
                // Together with the read above, this gives at most three reads, with a 200 ms
                // pause before each retry.
                repeat(2) {
                    if (config.selectedId != channel.id) {
                        delay(200)
                        config = live(endpoint, generation)
                    }
                }
                if (config.selectedId != channel.id) {
                    throw IOException("The camera did not confirm the selected channel. Refresh live view.")
                }
                config
            }
        }

    /**
     * A setting whose read throws or yields no options is left out of items; its failure adds one
     * shared message, which distinct keeps from repeating.
     */
    private suspend fun settings(endpoint: DeviceEndpoint, generation: Long): CameraSettings {
        val partialMessages = mutableListOf<String>()
        val menuRaw = StringBuilder()
        val valueRaw = StringBuilder()
        val items = specs.mapNotNull { spec ->
            partial(partialMessages, "Some camera settings could not be read. Refresh to try again.") {
                readSetting(endpoint, spec, generation, menuRaw, valueRaw)
            }?.takeIf { it.options.isNotEmpty() }
        }
        // A failed work-state read leaves work null, which makes every item non-writable below.
        val work = partial(partialMessages, "Recording state could not be verified. Changes are disabled.") {
            workState(endpoint, generation)
        }
        if (work != null) valueRaw.append(work.raw).append('\n')
        // partial swallows the generation error too, since it is an IOException, so the generation
        // is checked again before results are returned.
        ensureGeneration(endpoint, generation)
        if (items.isEmpty()) {
            partialMessages += "This firmware did not offer any supported camera settings."
        }
        if (items.any { it.selectedIndex == null }) {
            partialMessages += "Some current setting values could not be read. Those settings are read-only."
        }
        // writable needs both a recording state known to be false and a readable selection.
        return CameraSettings(
            items = items.map { item ->
                item.copy(writable = work?.recording == false && item.selectedIndex != null)
            },
            recording = work?.recording,
            generation = generation,
            rawMenu = menuRaw.toString(),
            rawStatus = valueRaw.toString(),
            messages = partialMessages.distinct()
        )
    }

    /**
     * menuRaw and valueRaw are null when called from updateSetting or confirm paths, so no raw
     * dump is built there.
     */
    private suspend fun readSetting(
        endpoint: DeviceEndpoint,
        spec: SettingSpec,
        generation: Long,
        menuRaw: StringBuilder? = null,
        valueRaw: StringBuilder? = null
    ): CameraSetting {
        val params = settingParams(spec)
        val capabilityRaw = request(
            endpoint,
            if (spec.camera) "getcamparamcapability" else "getcommparamcapability",
            params,
            generation
        )
        // Each dump line has the form TYPE:response, followed by a newline.
        menuRaw?.append(spec.type)?.append(':')?.append(capabilityRaw)?.append('\n')
        // A missing capability variable becomes an empty string, which yields no options.
        val capability = HisiProtocol.variables(capabilityRaw)["capability"].orEmpty()
        // For example "a, b,,a" becomes [a, b], and indices are assigned after this deduplication.
        val rawOptions = capability.split(',').map(String::trim).filter(String::isNotEmpty).distinct()
        // Reject oversized lists, oversized values and control characters
        if (
            rawOptions.size > 64 ||
            rawOptions.any { raw -> raw.length > 256 || raw.any { it.code < 0x20 || it.code == 0x7F } }
        ) {
            throw IOException("The camera returned invalid setting options.")
        }
        val options = rawOptions.mapIndexed { index, raw ->
            CameraSettingOption(index, optionLabel(spec, raw, index), raw)
        }
        // An unreadable current value leaves the setting without a selection
        val current = try {
            val raw = request(endpoint, if (spec.camera) "getcamparam" else "getcommparam", params, generation)
            valueRaw?.append(spec.type)?.append(':')?.append(raw)?.append('\n')
            HisiProtocol.variables(raw)["value"]
        } catch (_: IOException) {
            null
        }
        // The catch above also swallows a generation failure raised inside request, so it is
        // checked again here.
        ensureGeneration(endpoint, generation)
        // A current value that matches no offered option, or a null one, leaves selectedIndex
        // null.
        val currentOption = options.firstOrNull { it.rawId == current }
        return CameraSetting(spec.command, spec.label, options, currentOption?.index, false)
    }

    /**
     * The comparison is an exact string match on the raw value variable.
     */
    private suspend fun confirmValue(
        endpoint: DeviceEndpoint,
        spec: SettingSpec,
        expected: String,
        generation: Long
    ) {
        repeat(3) { attempt ->
            if (attempt > 0) delay(200)
            val raw = request(
                endpoint,
                if (spec.camera) "getcamparam" else "getcommparam",
                settingParams(spec),
                generation
            )
            if (HisiProtocol.variables(raw)["value"] == expected) return
        }
        throw IOException("The camera accepted the request but did not confirm the selected value. Refresh to check.")
    }

    private suspend fun workState(endpoint: DeviceEndpoint, generation: Long): WorkState {
        val raw = request(endpoint, "getworkstate", emptyMap(), generation)
        val values = HisiProtocol.variables(raw)
        val mode = values["workmode"]
        // Any mode outside these five recording modes fails, even if the running flag is readable.
        if (mode !in setOf("NORM_REC", "LOOP_REC", "LPSE_REC", "RECSNAP", "SLOW_REC")) {
            throw IOException("The camera's video recording mode could not be verified.")
        }
        // Only the exact lowercase strings are accepted; anything else, including a missing value,
        // throws.
        val running = when (values["running"]) {
            "true" -> true
            "false" -> false
            else -> throw IOException("The camera's recording state could not be verified.")
        }
        // mode cannot be null here, because null is not in the accepted set.
        return WorkState(requireNotNull(mode), running, raw)
    }

    private suspend fun live(endpoint: DeviceEndpoint, generation: Long): LivePreviewConfig {
        val partialMessages = mutableListOf<String>()
        // The count must parse and lie in 1..8; otherwise the whole live read fails.
        val cameraCount = HisiProtocol.variables(request(endpoint, "getcamnum", emptyMap(), generation))["camnum"]
            ?.toIntOrNull()
            ?.takeIf { it in 1..8 }
            ?: throw IOException("The camera did not provide its live camera information. Retry live view.")
        // With one camera the selection is taken as 0 without asking the device.
        val selected = if (cameraCount == 1) {
            0
        } else {
            HisiProtocol.variables(request(endpoint, "getpreviewcamid", emptyMap(), generation))["previewcamid"]
                ?.toIntOrNull()
                ?.takeIf { it in 0 until cameraCount }
                ?: throw IOException("The selected camera could not be verified. Retry live view.")
        }
        // For example, a count of 2 lists cameras 0 and 1, while a count of 3 lists only the
        // selected one.
        val cameraIds = if (cameraCount == 2) listOf(0, 1) else listOf(selected)
        // A failure on the selected camera's channel fails the call; a failure on the other camera
        // only adds a message and drops that channel.
        val channels = cameraIds.mapNotNull { cameraId ->
            if (cameraId == selected) {
                cameraChannel(endpoint, cameraId, generation, cameraCount)
            } else {
                partial(partialMessages, "An additional camera stream could not be read.") {
                    cameraChannel(endpoint, cameraId, generation, cameraCount)
                }
            }
        }
        val recording = partial(partialMessages, "Recording state could not be verified.") {
            workState(endpoint, generation).recording
        }
        ensureGeneration(endpoint, generation)
        // selectedId uses the same "camera:N" form as the channel ids, so callers can match them
        // directly.
        return LivePreviewConfig(
            channels = channels,
            selectedId = "camera:$selected",
            recording = recording,
            generation = generation,
            messages = partialMessages.distinct()
        )
    }

    private suspend fun cameraChannel(
        endpoint: DeviceEndpoint,
        cameraId: Int,
        generation: Long,
        cameraCount: Int
    ): LiveChannel {
        // The stream must be one to four digits, because it is placed directly into the RTSP path.
        val channelRaw = request(endpoint, "getcamchnl", mapOf("-camid" to cameraId.toString()), generation)
        val stream = HisiProtocol.variables(channelRaw)["camchnl"]
        if (stream == null || !Regex("[0-9]{1,4}").matches(stream)) {
            throw IOException("The camera did not provide a valid live stream address. Retry live view.")
        }
        // Built with the same URL helper as the CGI requests, so the stream uses the same host, on
        // fixed port 554.
        val host = HisiProtocol.url(endpoint, "getcamchnl", mapOf("-camid" to cameraId.toString())).host
        return LiveChannel(
            id = "camera:$cameraId",
            label = when {
                cameraCount != 2 -> "Current camera"
                cameraId == 0 -> "Front camera"
                else -> "Rear camera"
            },
            url = "rtsp://$host:554/livestream/$stream"
        )
    }

    private fun settingParams(spec: SettingSpec): Map<String, String> = if (spec.camera) {
        mapOf("-workmode" to "NORM_REC", "-type" to spec.type)
    } else {
        mapOf("-type" to spec.type)
    }

    /**
     * Printable ASCII of up to 120 characters is shown as it is, AUDIO values are mapped to Off or
     * On, and anything else gets a 1-based fallback, so index 2 becomes "Option 3".
     */
    private fun optionLabel(spec: SettingSpec, raw: String, index: Int): String = when {
        raw.all { it.code in 0x20..0x7E } && raw.length <= 120 -> when {
            spec.type == "AUDIO" -> when (raw.uppercase()) {
                "0", "OFF", "FALSE" -> "Off"
                "1", "ON", "TRUE" -> "On"
                else -> raw
            }
            else -> raw
        }
        else -> "Option ${index + 1}"
    }

    /**
     * Only an explicit SvrFuncResult other than "0" is a rejection; a response without that
     * variable is treated as accepted.
     */
    private fun acknowledge(raw: String) {
        val result = Regex("""(?:var\s+)?SvrFuncResult\s*=\s*"([^"]*)"""", RegexOption.IGNORE_CASE)
            .find(raw)
            ?.groupValues
            ?.get(1)
        if (result != null && result != "0") {
            throw IOException("The camera rejected this request. Refresh to check.")
        }
    }

    /**
     * The generation is checked both before the URL is built and after the body arrives, so a
     * network change during the fetch still fails the request.
     */
    private suspend fun request(
        endpoint: DeviceEndpoint,
        cgi: String,
        params: Map<String, String>,
        generation: Long
    ): String {
        ensureGeneration(endpoint, generation)
        val url = HisiProtocol.url(endpoint, cgi, params)
        return read(url, generation).also { ensureGeneration(endpoint, generation) }
    }

    // Fails once the endpoint's connection generation differs from the one the operation started with
    private fun ensureGeneration(endpoint: DeviceEndpoint, generation: Long) {
        if (verify(endpoint) != generation) {
            throw IOException("The Wi-Fi network changed. Reconnect to the camera.")
        }
    }

    // Runs an optional step; an I/O failure is recorded as a message instead of failing the whole call
    private suspend fun <T> partial(
        messages: MutableList<String>,
        message: String,
        operation: suspend () -> T
    ): T? = try {
        operation()
    } catch (_: IOException) {
        messages.add(message)
        null
    }

    /**
     * command is the id the app uses, while type is the name sent to the camera.
     */
    private data class SettingSpec(
        val command: Int,
        val label: String,
        val type: String,
        val camera: Boolean
    )

    /**
     * raw is the unparsed response, which settings appends to its status dump.
     */
    private data class WorkState(
        val mode: String,
        val recording: Boolean,
        val raw: String
    )
}

/*
 * Drives one dashcam through HTTP GET commands that YizhiProtocol builds and parses, serving
 * identification, live preview, channel switching, video listing, thumbnails, settings and
 * recording control. Every public suspend operation except identify runs under one Mutex, so the
 * playback, recorder-session and setting-mode flags stay in step with the enter and exit commands
 * actually sent. Reads go through get, and state-changing commands go through write, which checks
 * the reply and then calls io.checkCurrent. Settings and live-preview reads use partial to turn
 * I/O failures into user messages, while failed verifications throw SchemeProtocolException.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.CameraSetting
import com.example.dashcam.model.CameraSettings
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.LiveChannel
import com.example.dashcam.model.LivePreviewConfig
import com.example.dashcam.model.RemoteVideo
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl

internal class YizhiScheme(
    override val endpoint: DeviceEndpoint,
    private val io: SchemeIo,
) : CameraScheme {
    override val protocol = CameraProtocol.YIZHI
    /**
     * Until identify or live has parsed media info, the port falls back to 554, the standard RTSP
     * port.
     */
    override val rtspPort: Int get() = liveStream?.port ?: 554
    private val mutex = Mutex()
    private var liveStream: YizhiProtocol.Stream? = null
    /**
     * These three flags record which camera mode this object last entered; only this class's own
     * writes change them.
     */
    private var playback = false
    private var recorderSession = false
    private var settingMode = false
    /**
     * Each safe setting gets the command number 130_001 plus its position in the map's iteration
     * order, so the third entry becomes 130_003; each Triple holds command, param key and label.
     */
    private val specs = YizhiProtocol.safeSettings.entries.mapIndexed { index, entry ->
        Triple(130_001 + index, entry.key, entry.value)
    }

    /**
     * Runs without the mutex; media info is read first so rtspPort is known, and checkCurrent runs
     * after the identity is built.
     */
    override suspend fun identify(): DeviceInfo {
        liveStream = YizhiProtocol.stream(endpoint, get("getmediainfo"))
        return YizhiProtocol.identity(get("getdeviceattr")).also { io.checkCurrent() }
    }

    /**
     * Builds an empty placeholder with no network call, stamped with the current generation.
     */
    override fun defaultLivePreview(): LivePreviewConfig {
        io.checkCurrent()
        return LivePreviewConfig(
            channels = emptyList(),
            selectedId = "",
            recording = null,
            generation = io.generation,
            messages = listOf("Reading the camera's live stream information."),
        )
    }

    /**
     * Leaves setting and playback modes, then enters the recorder session once; the recording
     * state is read before and after so a toggle caused by enterrecorder is reported. The flag is
     * set before the write, so a failed enterrecorder still lets stopLivePreview send
     * exitrecorder.
     */
    override suspend fun prepareLivePreview(): LivePreviewConfig = mutex.withLock {
        exitModes()
        if (!recorderSession) {
            val before = recording()
            recorderSession = true
            write("enterrecorder")
            if (recording() != before) {
                throw SchemeProtocolException("The camera changed its recording state while entering live view. Check Camera settings.")
            }
        }
        live()
    }

    override suspend fun stopLivePreview() = mutex.withLock {
        // The flag is cleared only after exitrecorder succeeds, so a failed write leaves the
        // session marked open.
        if (!recorderSession) return@withLock
        val before = recording()
        write("exitrecorder")
        recorderSession = false
        if (recording() != before) {
            throw SchemeProtocolException("The camera changed its recording state while leaving live view. Check Camera settings.")
        }
    }

    override suspend fun selectLiveChannel(id: String): LivePreviewConfig = mutex.withLock {
        // An id such as "camera:2" gives index 2; any id without a number, including "stream", is
        // rejected.
        val index = id.removePrefix("camera:").toIntOrNull()
            ?: throw SchemeProtocolException("That camera channel is no longer available.")
        val menu = YizhiProtocol.menu(get("getparamitems", mapOf("param" to "all")))
        if (menu["switchcam"]?.any { it.index == index } != true) {
            throw SchemeProtocolException("That channel was not offered by the camera.")
        }
        val current = YizhiProtocol.values(get("getparamvalue", mapOf("param" to "all")))["switchcam"]
            ?: throw SchemeProtocolException("The selected camera channel could not be verified.")
        // The switch is written only when it differs, then the full value set is re-read to
        // confirm it.
        if (current != index) {
            write("setparamvalue", mapOf("param" to "switchcam", "value" to index.toString()))
            YizhiProtocol.values(get("getparamvalue", mapOf("param" to "all")))["switchcam"]
                ?.takeIf { it == index }
                ?: throw SchemeProtocolException("The camera did not confirm the selected channel. Refresh live view.")
        }
        live()
    }

    override suspend fun listVideos(): List<RemoteVideo> = mutex.withLock {
        // Listing is refused while recording; the scheme then stays in playback mode until
        // exitModes or updateSetting leaves it.
        if (recording()) {
            throw SchemeProtocolException("Stop recording in Camera settings before loading this camera's videos.")
        }
        if (settingMode) write("setting", mapOf("param" to "exit")).also { settingMode = false }
        if (!playback) {
            write("playback", mapOf("param" to "enter"))
            playback = true
        }
        val result = LinkedHashMap<String, RemoteVideo>()
        val maxVideos = 10_000
        // Folders are read in this order and keyed by path, so a path seen twice keeps its first
        // entry.
        for (folder in listOf("loop", "emr", "park", "event")) {
            var start = 0
            val pageFingerprints = HashSet<String>()
            while (start < maxVideos) {
                io.checkCurrent()
                // Each request asks for the range start to start+50; a folder of 120 files is read
                // at starts 0, 50 and 100, and the third page's count of 20 ends that folder.
                val page = YizhiProtocol.files(
                    get(
                        "getfilelist",
                        mapOf(
                            "folder" to folder,
                            "start" to start.toString(),
                            "end" to (start + 50).toString(),
                        ),
                    ),
                    folder,
                )
                // A non-empty page whose joined paths match an earlier page of the same folder is
                // rejected, since repeating it would otherwise loop until the cap.
                val fingerprint = page.paths.joinToString("\n")
                if (page.count > 0 && !pageFingerprints.add(fingerprint)) {
                    throw SchemeProtocolException("The camera repeated a video page. Refresh to try again.")
                }
                for (video in page.videos) {
                    result.putIfAbsent(video.path, video)
                }
                if (result.size > maxVideos) {
                    throw SchemeProtocolException("This camera has too many videos to load at once.")
                }
                if (page.count < 50) break
                start += 50
            }
            // The loop only leaves with start at or past 10,000 after 200 pages that each reported
            // 50 entries.
            if (start >= maxVideos) {
                throw SchemeProtocolException("This camera has too many videos to load at once.")
            }
        }
        io.checkCurrent()
        // Newest videos come first.
        result.values.sortedByDescending { it.timeMillis }
    }

    /**
     * Accepts a bare path or one still carrying the thumbnail query prefix, and strips the prefix
     * before it is encoded as the file parameter.
     */
    override fun thumbnailUrl(path: String): HttpUrl =
        YizhiProtocol.url(endpoint, "getthumbnail", mapOf("file" to path.removePrefix("/app/getthumbnail?file=")))

    override suspend fun readSettings(): CameraSettings = mutex.withLock { settings() }

    /**
     * All checks (known command, offered option, readable current value, not recording) happen
     * before any write. Setting mode is left in the finally block even when the write or
     * confirmation fails, and a second full settings read must show the new index.
     */
    override suspend fun updateSetting(command: Int, index: Int): CameraSettings = mutex.withLock {
        val spec = specs.firstOrNull { it.first == command }
            ?: throw SchemeProtocolException("This camera setting is not available.")
        val current = settings()
        val setting = current.items.firstOrNull { it.command == command }
            ?: throw SchemeProtocolException("Refresh the camera settings before changing this value.")
        if (setting.options.none { it.index == index } || setting.selectedIndex == null) {
            throw SchemeProtocolException("That setting could not be verified. Refresh to check.")
        }
        if (recording()) {
            throw SchemeProtocolException("Stop recording before changing camera settings.")
        }
        if (playback) {
            write("playback", mapOf("param" to "exit"))
            playback = false
        }
        write("setting", mapOf("param" to "enter"))
        settingMode = true
        try {
            write("setparamvalue", mapOf("param" to spec.second, "value" to index.toString()))
            YizhiProtocol.values(get("getparamvalue", mapOf("param" to "all")))
                .takeIf { it[spec.second] == index }
                ?: throw SchemeProtocolException("The camera did not confirm the new setting. Refresh to check.")
        } finally {
            write("setting", mapOf("param" to "exit"))
            settingMode = false
        }
        settings().takeIf { refreshed -> refreshed.items.firstOrNull { it.command == command }?.selectedIndex == index }
            ?: throw SchemeProtocolException("The camera did not confirm the new setting. Refresh to check.")
    }

    override suspend fun setRecording(recording: Boolean): CameraSettings = mutex.withLock {
        exitModes()
        // The rec value is written only when it differs; then up to three reads follow, with 200
        // ms waits before the second and third, so at most 400 ms of waiting.
        if (this.recording() != recording) {
            write("setparamvalue", mapOf("param" to "rec", "value" to if (recording) "1" else "0"))
            var confirmed = false
            for (attempt in 0 until 3) {
                if (attempt > 0) delay(200)
                if (this.recording() == recording) {
                    confirmed = true
                    break
                }
            }
            if (!confirmed) {
                throw SchemeProtocolException("The camera did not confirm the recording state. Refresh to check.")
            }
        }
        // A full settings read must still agree, which catches a state change after confirmation.
        settings().takeIf { it.recording == recording }
            ?: throw SchemeProtocolException("The recording state changed again. Refresh to check.")
    }

    /**
     * Each read step goes through partial, so a failure degrades the result instead of throwing:
     * no menu means no items, no values means no selected index, and an unknown recording state
     * makes every item read-only.
     */
    private suspend fun settings(): CameraSettings {
        val reasons = mutableListOf<String>()
        val menuBody = partial(reasons, "The camera settings menu could not be read.") {
            get("getparamitems", mapOf("param" to "all"))
        }
        val options = menuBody?.let {
            partial(reasons, "The camera returned an invalid settings menu.") { YizhiProtocol.menu(it) }
        } ?: emptyMap()
        val valueBody = partial(reasons, "The current camera settings could not be read.") {
            get("getparamvalue", mapOf("param" to "all"))
        }
        val values = valueBody?.let {
            partial(reasons, "The camera returned invalid current settings.") { YizhiProtocol.values(it) }
        } ?: emptyMap()
        val recording = partial(reasons, "Recording state could not be verified. Changes are disabled.") {
            recording()
        }
        // Only params offered with a non-empty option list appear; a current value of 5 against
        // options 0 to 2 gives a null selection and a non-writable item.
        val items = specs.mapNotNull { (command, param, label) ->
            val supported = options[param]?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val selected = values[param]?.takeIf { value -> supported.any { it.index == value } }
            CameraSetting(
                command = command,
                label = label,
                options = supported,
                selectedIndex = selected,
                writable = recording == false && selected != null,
            )
        }.also { io.checkCurrent() }
        if (items.isEmpty()) reasons.add("This firmware did not offer supported camera settings.")
        // Raw menu and value bodies are returned too, as empty strings when their read failed.
        return CameraSettings(
            items,
            recording,
            io.generation,
            menuBody.orEmpty(),
            valueBody.orEmpty(),
            reasons.distinct(),
        )
    }

    private suspend fun live(): LivePreviewConfig {
        // The media info read is not wrapped in partial, so its failure ends live() with an
        // exception.
        val stream = YizhiProtocol.stream(endpoint, get("getmediainfo"))
        liveStream = stream
        val reasons = mutableListOf<String>()
        val menu = partial(reasons, "Camera switching information could not be read.") {
            YizhiProtocol.menu(get("getparamitems", mapOf("param" to "all")))
        }
        val values = partial(reasons, "The selected camera could not be read.") {
            YizhiProtocol.values(get("getparamvalue", mapOf("param" to "all")))
        }
        val options = menu?.get("switchcam").orEmpty()
        val selected = values?.get("switchcam")
        // Per-camera channels are offered only when the current switchcam value is among the
        // options; labels are one-based, so index 0 becomes "Camera 1", and all channels share the
        // same stream URL.
        val channels = if (options.any { it.index == selected }) {
            options.map { LiveChannel("camera:${it.index}", "Camera ${it.index + 1}", stream.url, it.index) }
        } else {
            listOf(LiveChannel("stream", "Camera stream", stream.url))
        }.also { io.checkCurrent() }
        return LivePreviewConfig(
            channels = channels,
            selectedId = if (channels.size == 1 && channels[0].id == "stream") "stream" else "camera:$selected",
            recording = partial(reasons, "Recording state could not be verified.") { recording() },
            generation = io.generation,
            messages = reasons.distinct(),
        )
    }

    /**
     * Setting mode is left before playback, and each flag is cleared only after its exit command
     * succeeds.
     */
    private suspend fun exitModes() {
        if (settingMode) {
            write("setting", mapOf("param" to "exit"))
            settingMode = false
        }
        if (playback) {
            write("playback", mapOf("param" to "exit"))
            playback = false
        }
    }

    /**
     * An unparseable reply throws here; I/O failures from get propagate unchanged to the caller.
     */
    private suspend fun recording(): Boolean = YizhiProtocol.recording(
        get("getparamvalue", mapOf("param" to "rec")),
    ) ?: throw SchemeProtocolException("The camera's recording state could not be verified. Refresh to check.")

    private suspend fun get(command: String, params: Map<String, String> = emptyMap()): String =
        io.get(YizhiProtocol.url(endpoint, command, params))

    private suspend fun write(command: String, params: Map<String, String> = emptyMap()) {
        // The reply is passed to YizhiProtocol.result, and checkCurrent runs after every write.
        YizhiProtocol.result(io.writeGet(YizhiProtocol.url(endpoint, command, params)))
        io.checkCurrent()
    }

    // Runs the action; an I/O failure records the message and yields null instead of failing.
    private suspend fun <T> partial(messages: MutableList<String>, message: String, action: suspend () -> T): T? =
        try {
            action()
        } catch (error: CancellationException) {
            throw error
        } catch (_: IOException) {
            // checkCurrent runs before the fallback message is recorded, so its outcome takes
            // precedence over the null result.
            io.checkCurrent()
            messages.add(message)
            null
        }
}

/*
 * Drives a dashcam that speaks the MStar CGI scheme. It reads properties through io.get, parses
 * the key/value replies with MstarProtocol, and sends changes through io.writeGet checked by
 * MstarProtocol.acknowledge. Each public operation except identify and defaultLivePreview runs
 * under one mutex, because they share the playback flag and the cached stream URL. Listing videos
 * enters playback mode, and preview or starting a recording leaves it first. Each write is
 * followed by a read-back that must show the requested value, and results are stamped with
 * io.generation.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.CameraSetting
import com.example.dashcam.model.CameraSettings
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.LiveChannel
import com.example.dashcam.model.LiveFormat
import com.example.dashcam.model.LivePreviewConfig
import com.example.dashcam.model.RemoteVideo
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class MstarScheme(override val endpoint: DeviceEndpoint, private val io: SchemeIo) : CameraScheme {
    override val protocol = CameraProtocol.MSTAR
    private val mutex = Mutex()
    /**
     * This is set true only after a Playback enter has been acknowledged, and cleared after an
     * acknowledged exit. If the exit throws, it stays true, so the next preview or recording start
     * sends exit again.
     */
    private var playback = false
    /**
     * Refreshed from Camera.Preview.RTSP.av by identify and live; live then reads it back with
     * requireNotNull.
     */
    private var streamUrl: String? = null
    /**
     * command is the id callers pass to updateSetting, and property is the name written on change.
     * status is looked up in the Camera.Menu.* reply, either bare or with the Camera.Menu. prefix.
     * titles are matched case-insensitively against cammenu.xml menu titles.
     */
    private data class Spec(val command: Int, val label: String, val property: String, val status: String, val titles: Set<String>)
    private val specs = listOf(
        Spec(50001, "Video resolution", "Videores", "VideoRes", setOf("VIDEO RESOLUTION")),
        Spec(50002, "Loop recording", "LoopingVideo", "LoopingVideo", setOf("LOOPING VIDEO")),
        Spec(50003, "G-sensor sensitivity", "GSensor", "GSensor", setOf("GSENSOR SENSITIVITY", "GSENSOR")),
        Spec(50004, "Record audio", "RecordWithAudio", "RecordWithAudio", setOf("RECORDWITHAUDIO")),
        Spec(50005, "Date stamp", "DateLogoStamp", "DateLogoStamp", setOf("DATELOGOSTAMP")),
        Spec(50006, "Light frequency", "Flicker", "Flicker", setOf("FLICKER")),
        Spec(50007, "Exposure", "Exposure", "EV", setOf("EXPO")),
        Spec(50008, "White balance", "AWB", "AWB", setOf("WHITE BALANCE")),
        Spec(50009, "Motion detection", "MTD", "MTD", setOf("MTD")),
    )

    override suspend fun identify(): DeviceInfo {
        /**
         * A failed stream lookup fails identify, but a failed firmware read below only drops the
         * version.
         */
        streamUrl = MstarProtocol.stream(endpoint, get("Camera.Preview.RTSP.av"))
        var raw = ""
        val version = try {
            raw = get("Camera.Menu.FWversion")
            MstarProtocol.values(raw)["Camera.Menu.FWversion"]
        } catch (_: IOException) { io.checkCurrent(); null }
        io.checkCurrent()
        /**
         * The version is split on semicolons and its sixth field is used, so "a;b;c;d;e;f" gives
         * "f". With fewer than six fields the value is null.
         */
        return DeviceInfo(version ?: "MStar CGI", version?.split(';')?.getOrNull(5), raw, protocol)
    }

    override fun defaultLivePreview(): LivePreviewConfig {
        io.checkCurrent()
        // Built without any network call: no channels and an empty selected id until
        // prepareLivePreview supplies real data.
        return LivePreviewConfig(emptyList(), "", null, io.generation, listOf("Reading the camera's live stream information."))
    }
    override suspend fun prepareLivePreview() = mutex.withLock {
        if (playback) { MstarProtocol.acknowledge(io.writeGet(MstarProtocol.command(endpoint, "Playback", "exit"))); playback = false }
        live()
    }
    override suspend fun selectLiveChannel(id: String) = mutex.withLock {
        // The "stream" fallback channel cannot be switched, so only front and rear pass.
        if (id !in setOf("front", "rear")) throw SchemeProtocolException("That camera channel is no longer available.")
        val config = live()
        // Front and rear are listed only when the camera reported a valid Camid.
        if (config.channels.none { it.id == id }) throw SchemeProtocolException("The camera did not offer this channel switch.")
        if (config.selectedId != id) {
            // The write happens only when the channel differs, and the read-back must echo the id
            // exactly.
            MstarProtocol.acknowledge(io.writeGet(MstarProtocol.command(endpoint, "Camera.Preview.Source.1.Camid", id, "setcamid")))
            val selected = MstarProtocol.values(get("Camera.Preview.Source.1.Camid"))["Camera.Preview.Source.1.Camid"]
            if (selected != id) throw SchemeProtocolException("The camera did not confirm the selected channel. Refresh live view.")
        }
        // Read again so the returned config shows the camera's new selection.
        live()
    }

    override suspend fun listVideos() = mutex.withLock {
        // recording() throws when the state is unknown, so this refuses both while recording and
        // when the state cannot be read.
        if (recording() != false) throw SchemeProtocolException("Stop recording in Camera settings before loading this camera's videos.")
        if (!playback) { MstarProtocol.acknowledge(io.writeGet(MstarProtocol.command(endpoint, "Playback", "enter"))); playback = true }
        val result = linkedMapOf<String, RemoteVideo>()
        // Three camera indexes times two folders, each paged from offset 0.
        for (camera in 0 until 3) for (folder in listOf("Event", "DCIM")) {
            val seen = HashSet<String>()
            var offset = 0
            while (true) {
                // This caps the offset per folder so a camera that always returns full pages
                // cannot loop forever.
                if (offset >= 10000) throw SchemeProtocolException("This camera has too many videos to load at once.")
                io.checkCurrent()
                // Errors fail the listing only on the first pass; later passes skip the folder.
                val page = try { MstarProtocol.files(io.get(MstarProtocol.listing(endpoint, camera, folder, offset)), camera, folder) }
                catch (e: IOException) { io.checkCurrent(); if (camera == 0) throw e else break }
                // A page's joined path list is its signature. A signature already seen in this
                // folder means the camera returned the same page twice.
                if (page.count > 0 && !seen.add(page.paths.joinToString("\n"))) throw SchemeProtocolException("The camera repeated a video page. Refresh to try again.")
                // The first entry for a path wins across all cameras and folders.
                page.videos.forEach { result.putIfAbsent(it.path, it) }
                if (result.size > 10000) throw SchemeProtocolException("This camera has too many videos to load at once.")
                // Pages hold at most 32 entries. A full page of 32 moves the offset to 32, while a
                // page of 20 ends this folder.
                if (page.count < 32) break
                offset += page.count
            }
        }
        io.checkCurrent()
        // Ordered by path string descending, not by any date field.
        result.values.sortedByDescending { it.path }
    }

    override suspend fun readSettings() = mutex.withLock { settings() }
    override suspend fun updateSetting(command: Int, index: Int) = mutex.withLock {
        // These checks run in order: the command is known, the camera currently offers it, the
        // option exists, and the current value was resolved. Only after that must recording be
        // confirmed off.
        val spec = specs.firstOrNull { it.command == command } ?: throw SchemeProtocolException("This camera setting is not available.")
        val current = settings().items.firstOrNull { it.command == command } ?: throw SchemeProtocolException("Refresh the camera settings before changing this value.")
        val selected = current.options.firstOrNull { it.index == index } ?: throw SchemeProtocolException("That value was not offered by the camera.")
        if (current.selectedIndex == null) throw SchemeProtocolException("The current setting could not be verified.")
        if (recording() != false) throw SchemeProtocolException("Stop recording before changing camera settings.")
        MstarProtocol.acknowledge(io.writeGet(MstarProtocol.command(endpoint, spec.property, selected.rawId)))
        val updated = settings()
        // Takes the selectedIndex from the fresh read, maps it back to that option's rawId, and
        // requires it to equal the requested rawId. A missing item or option yields null and fails
        // the check.
        if (updated.items.firstOrNull { it.command == command }?.selectedIndex?.let { picked -> updated.items.first { it.command == command }.options.firstOrNull { it.index == picked }?.rawId } != selected.rawId)
            throw SchemeProtocolException("The camera did not confirm the new setting. Refresh to check.")
        updated
    }

    override suspend fun setRecording(recording: Boolean) = mutex.withLock {
        // Playback is left only when starting a recording, and only if this instance entered it.
        if (recording && playback) {
            MstarProtocol.acknowledge(io.writeGet(MstarProtocol.command(endpoint, "Playback", "exit")))
            playback = false
        }
        if (recording() != recording) {
            // The same command toggles, so it is sent only when the state differs. It is then
            // polled up to three times with 200 ms between tries, waiting at most 400 ms.
            MstarProtocol.acknowledge(io.writeGet(MstarProtocol.command(endpoint, "Video", "record")))
            var matches = false
            for (attempt in 0 until 3) {
                if (attempt > 0) delay(200)
                if (recording() == recording) {
                    matches = true
                    break
                }
            }
            if (!matches) throw SchemeProtocolException("The camera did not confirm the recording state. Refresh to check.")
        }
        // The final settings read re-checks the state, so a change after the poll is still
        // reported.
        settings().also { if (it.recording != recording) throw SchemeProtocolException("The recording state changed again. Refresh to check.") }
    }

    private suspend fun settings(): CameraSettings {
        val issues = ArrayList<String>()
        // Each stage goes through partial: an IO failure records a message and continues with
        // empty data. Parsing is skipped when the fetched text is empty.
        val menuXml = partial(issues, "The camera settings menu could not be read.") {
            io.get(Rw4Urls.base(endpoint).newBuilder().encodedPath("/cammenu.xml").build())
        } ?: ""
        val menus = if (menuXml.isEmpty()) emptyList() else partial(issues, "The camera returned an invalid settings menu.") {
            MstarProtocol.menus(menuXml)
        } ?: emptyList()
        val statusText = partial(issues, "The current camera settings could not be read.") { get("Camera.Menu.*") } ?: ""
        val status = if (statusText.isEmpty()) emptyMap() else partial(issues, "The camera returned invalid current settings.") {
            MstarProtocol.values(statusText)
        } ?: emptyMap()
        val recording = readRecordingOrNull()
        val items = specs.mapNotNull { spec ->
            val menu = menus.firstOrNull { menu -> spec.titles.any { it.equals(menu.title, true) } } ?: return@mapNotNull null
            if (menu.options.isEmpty()) return@mapNotNull null
            val value = status.entries.firstOrNull { it.key.equals(spec.status, true) || it.key.equals("Camera.Menu.${spec.status}", true) }?.value
            // The status value is first matched to an option's rawId, ignoring case. Otherwise it
            // is read as a numeric index that must exist: "2" selects the option with index 2, and
            // "9" with no such option gives null.
            val selected = menu.options.firstOrNull { it.rawId.equals(value, true) }?.index ?: value?.toIntOrNull()?.takeIf { item -> menu.options.any { it.index == item } }
            // A setting is editable only when recording is known to be off and its current value
            // was resolved.
            CameraSetting(spec.command, spec.label, menu.options, selected, recording == false && selected != null)
        }
        io.checkCurrent()
        if (recording == null) issues.add("Recording state could not be verified. Changes are disabled.")
        if (items.isEmpty()) issues.add("This firmware did not offer supported camera settings.")
        // Duplicate messages are removed, and the raw menu and status text are kept alongside the
        // parsed items.
        return CameraSettings(items, recording, io.generation, menuXml, statusText, issues.distinct())
    }

    private suspend fun live(): LivePreviewConfig {
        streamUrl = MstarProtocol.stream(endpoint, get("Camera.Preview.RTSP.av"))
        val selected = try {
            // Only front or rear are accepted; any other or unreadable Camid gives the single
            // stream channel.
            MstarProtocol.values(get("Camera.Preview.Source.1.Camid"))["Camera.Preview.Source.1.Camid"]?.takeIf { it in setOf("front", "rear") }
        } catch (_: IOException) { io.checkCurrent(); null }
        val rtsp = requireNotNull(streamUrl)
        // An RTSP URL ending in /liveRTSP/av1 is replaced by the liveMJPEG CGI path on the
        // camera's base URL.
        val mjpeg = rtsp.endsWith("/liveRTSP/av1")
        val url = if (mjpeg) Rw4Urls.base(endpoint).newBuilder().encodedPath("/cgi-bin/liveMJPEG").build().toString() else rtsp
        val format = if (mjpeg) LiveFormat.MJPEG else LiveFormat.RTSP
        // Both channels share one URL because switching happens on the camera through setcamid,
        // not by URL.
        val channels = if (selected != null) listOf(
            LiveChannel("front", "Front", url, format = format),
            LiveChannel("rear", "Rear", url, format = format),
        ) else listOf(LiveChannel("stream", "Camera stream", url, format = format))
        io.checkCurrent()
        return LivePreviewConfig(channels, selected ?: "stream", readRecordingOrNull(), io.generation,
            if (mjpeg) listOf("Live audio is unavailable for this preview format.") else emptyList())
    }

    private suspend fun recording() = readRecordingOrNull() ?: throw SchemeProtocolException("The camera's recording state could not be verified. Refresh to check.")
    private suspend fun readRecordingOrNull(): Boolean? {
        val text = try { get("Camera.Preview.MJPEG.status.*") } catch (_: IOException) { io.checkCurrent(); return null }
        // Only "recording" maps to true, and the listed standby words, ignoring case, map to
        // false. A missing or other value, or a read or parse IOException, gives null.
        return try { when (MstarProtocol.values(text)["Camera.Preview.MJPEG.status.record"]?.lowercase(Locale.ROOT)) { "recording" -> true; "standby", "stopped", "idle", "stop" -> false; else -> null } }
        catch (_: IOException) { io.checkCurrent(); null }
    }
    private suspend fun get(property: String) = io.get(MstarProtocol.command(endpoint, property))
    /**
     * Only IOException is absorbed here; any other exception, including the scheme's own,
     * propagates to the caller.
     */
    private suspend fun <T> partial(issues: MutableList<String>, message: String, action: suspend () -> T) = try { action() } catch (_: IOException) { io.checkCurrent(); issues.add(message); null }
}

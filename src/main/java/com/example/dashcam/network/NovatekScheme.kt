/*
 * Controls a Novatek-style camera over HTTP using numeric commands. Reads go through get and
 * writes through set, and both call io.checkCurrent before and after each request. Most multi-step
 * operations run under one Mutex so their command sequences do not interleave; identify,
 * thumbnailUrl and defaultLivePreview do not take it. Each write is then read back from status
 * command 3014, or from 2016 for recording, until the camera confirms it. Optional reads go
 * through partial, which turns an IOException into a user-facing warning instead of failing the
 * whole call.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.CameraSettings
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.LiveChannel
import com.example.dashcam.model.LivePreviewConfig
import com.example.dashcam.model.RemoteVideo
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl

internal class NovatekScheme(
    override val endpoint: DeviceEndpoint,
    private val io: SchemeIo,
) : CameraScheme {
    override val protocol = CameraProtocol.NOVATEK
    private val mutex = Mutex()
    /**
     * Set only after 2015=1 is acknowledged, so stopLivePreview sends 2015=0 only if this instance
     * started the stream. It is only read or written while the mutex is held.
     */
    private var liveStarted = false

    /**
     * The firmware read (3012) must succeed, but the OEM read (8567) and product parsing may fail.
     * In that case product is null, and the raw text ends with an empty line.
     */
    override suspend fun identify(): DeviceInfo {
        val firmware = get(3012)
        val version = NovatekProtocol.version(firmware)
        val oem = try { get(8567) } catch (_: IOException) { "" }
        val product = if (oem.isNotEmpty()) {
            try { NovatekProtocol.product(oem) } catch (_: IOException) { null }
        } else null
        io.checkCurrent()
        return DeviceInfo(version, product, "$firmware\n$oem", protocol)
    }

    override suspend fun listVideos(): List<RemoteVideo> = mutex.withLock {
        var response = get(3015)
        // A rejected listing is retried once after switching mode 3001 to 2, and only when the
        // camera is not recording. If the retry is also rejected, that response still goes to the
        // parser.
        if (NovatekProtocol.rejected(response, 3015)) {
            if (NovatekProtocol.recording(get(2016)))
                throw IOException("This camera requires playback mode. Stop recording in Camera settings, then refresh videos.")
            set(3001, 2)
            response = get(3015)
        }
        NovatekProtocol.files(response).also { io.checkCurrent() }
    }

    override fun thumbnailUrl(path: String): HttpUrl = NovatekProtocol.thumbnailUrl(endpoint, path)
    override fun defaultLivePreview(): LivePreviewConfig {
        io.checkCurrent()
        return LivePreviewConfig(emptyList(), "", null, io.generation, listOf("Preparing the camera's live stream."))
    }

    override suspend fun prepareLivePreview(): LivePreviewConfig = mutex.withLock {
        val stream = optionalStream()
        // Mode 3001 is set to 1 only when the camera is idle, and then 2015=1 starts the stream.
        if (!NovatekProtocol.recording(get(2016))) set(3001, 1)
        set(2015, 1)
        liveStarted = true
        live(stream)
    }

    override suspend fun selectLiveChannel(id: String): LivePreviewConfig = mutex.withLock {
        val stream = optionalStream()
        val current = live(stream)
        val selected = current.channels.firstOrNull { it.id == id }
            ?: throw IOException("That camera channel is no longer available. Refresh live view.")
        // The synthetic "current" channel has no menuIndex, so choosing it sends nothing. When a
        // menu channel already matched, "current" is not in the list, and the lookup above throws.
        if (selected.menuIndex != null && current.selectedId != selected.id) {
            set(3028, selected.menuIndex)
            confirmStatus(3028, selected.menuIndex)
        }
        live(stream).also {
            if (it.selectedId != id) throw IOException("The camera did not confirm the selected channel. Refresh live view.")
        }
    }

    override suspend fun stopLivePreview() = mutex.withLock {
        if (liveStarted) { set(2015, 0); liveStarted = false }
    }

    override suspend fun readSettings(): CameraSettings = mutex.withLock { snapshot() }

    /**
     * Checks run in this order: known command, offered by the firmware, not recording, writable
     * with an offered index. The snapshot's recording must be exactly false, so an unread state
     * (null) also blocks the change.
     */
    override suspend fun updateSetting(command: Int, index: Int): CameraSettings = mutex.withLock {
        if (command !in NovatekProtocol.settingNames) throw IOException("This camera setting is not available in this app.")
        val current = snapshot()
        val setting = current.items.firstOrNull { it.command == command }
            ?: throw IOException("This firmware does not support that setting.")
        if (current.recording != false || NovatekProtocol.recording(get(2016)))
            throw IOException("Stop recording before changing camera settings.")
        if (!setting.writable || setting.options.none { it.index == index })
            throw IOException("That value was not offered by the camera. Refresh its settings.")
        set(command, index)
        confirmStatus(command, index)
        snapshot().also {
            if (it.items.firstOrNull { item -> item.command == command }?.selectedIndex != index)
                throw IOException("The new setting could not be verified. Refresh to check.")
        }
    }

    override suspend fun setRecording(recording: Boolean): CameraSettings = mutex.withLock {
        if (NovatekProtocol.recording(get(2016)) != recording) {
            if (recording) set(3001, 1)
            set(2001, if (recording) 1 else 0)
            // The range 0..3 gives up to four reads, with 400 ms before each read after the first,
            // so at most 1200 ms of waiting. The any call stops at the first read that matches.
            val confirmed = (0..3).any {
                if (it > 0) delay(400)
                NovatekProtocol.recording(get(2016))?.equals(recording) == true
            }
            if (!confirmed) throw IOException("The camera did not confirm the new recording state. Refresh to check.")
        }
        // A null recording state in the final snapshot also fails this check.
        snapshot().also {
            if (it.recording != recording)
                throw IOException("The recording state changed again. Refresh to check.")
        }
    }

    /**
     * Each read is optional. A failed resolution read (3030) adds its own warning and passes null
     * while keeping the menu. rawMenu and rawStatus are assigned before parsing, so the raw text
     * survives a parse IOException in the same block.
     */
    private suspend fun snapshot(): CameraSettings {
        val warnings = mutableListOf<String>()
        var rawMenu = ""
        var rawStatus = ""
        val menus = partial(warnings, "Camera menu unavailable on this firmware.") {
            rawMenu = get(3031)
            val resolution = partial(warnings, "Resolution choices could not be read.") { get(3030) }
            NovatekProtocol.menu(text = rawMenu, resolutionText = resolution)
        } ?: emptyMap()
        val states = partial(warnings, "Current setting values could not be read. Settings are read-only.") {
            get(3014).also { rawStatus = it }.let(NovatekProtocol::statuses)
        } ?: emptyMap()
        val recording = partial(warnings, "Recording state could not be verified. Changes are disabled.") {
            NovatekProtocol.recording(get(2016))
        }
        val items = NovatekProtocol.settings(menus, states, recording)
        if (items.isEmpty()) warnings += "This firmware did not offer any supported camera settings."
        io.checkCurrent()
        return CameraSettings(items, recording, io.generation, rawMenu, rawStatus, warnings.distinct())
    }

    private suspend fun live(stream: String): LivePreviewConfig {
        val warnings = mutableListOf<String>()
        val menus = partial(warnings, "Additional camera choices could not be read.") {
            NovatekProtocol.menu(get(3031))
        } ?: emptyMap()
        val states = partial(warnings, "The selected camera could not be verified.") {
            NovatekProtocol.statuses(get(3014))
        } ?: emptyMap()
        val recording = partial(warnings, "Recording state could not be verified.") {
            NovatekProtocol.recording(get(2016))
        }
        // Example: menu options 0 and 1 with status 3028=1 give channels [menu:0, menu:1], and
        // menu:1 is selected. With no match, for instance when status is unreadable, "current" is
        // prepended and selected.
        val menuChannels = menus[3028]?.options.orEmpty().map {
            LiveChannel("menu:${it.index}", it.label, stream, it.index, NovatekProtocol.streamFormat(stream))
        }
        val matched = menuChannels.firstOrNull { it.menuIndex == states[3028] }
        val current = LiveChannel("current", "Current camera", stream, null,
            NovatekProtocol.streamFormat(stream))
        io.checkCurrent()
        return LivePreviewConfig(
            channels = if (matched != null) menuChannels else listOf(current) + menuChannels,
            selectedId = matched?.id ?: current.id,
            recording = recording,
            generation = io.generation,
            messages = warnings.distinct(),
        )
    }

    /**
     * If reading 2019 fails, streamUrl receives null instead of the call failing.
     */
    private suspend fun optionalStream() = NovatekProtocol.streamUrl(
        endpoint, try { get(2019) } catch (_: IOException) { null }
    )

    private suspend fun confirmStatus(command: Int, value: Int) {
        // Three status reads with 200 ms before the second and third. It returns on the first
        // match, and a failed read propagates immediately.
        repeat(3) {
            if (it > 0) delay(200)
            if (NovatekProtocol.statuses(get(3014))[command] == value) return
        }
        throw IOException("The camera accepted the request but did not confirm the selected value. Refresh to check.")
    }

    private suspend fun get(command: Int): String {
        io.checkCurrent()
        return io.get(NovatekProtocol.command(endpoint, command)).also { io.checkCurrent() }
    }

    private suspend fun set(command: Int, value: Int) {
        io.checkCurrent()
        val response = io.writeGet(NovatekProtocol.command(endpoint, command, value))
        // acknowledge receives the response together with the command it answers. The closing
        // io.checkCurrent runs only if acknowledge did not throw.
        NovatekProtocol.acknowledge(response, command)
        io.checkCurrent()
    }

    // Optional read: an I/O failure is recorded as a warning and yields null.
    private inline fun <T> partial(warnings: MutableList<String>, warning: String, block: () -> T): T? =
        try {
            // Only IOException is converted, so any other exception from block still propagates.
            block()
        } catch (_: IOException) {
            warnings += warning
            null
        }

}

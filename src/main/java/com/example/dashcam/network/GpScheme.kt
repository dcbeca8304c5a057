/*
 * Runs a GP-protocol camera session over a GpEngine and exposes it as a CameraScheme. `identify`
 * must succeed first; after that, `verified()` gates every operation on the session being
 * identified, not closed, and still current for `io`. The public suspend operations and `fetch`
 * hold one Mutex, so engine commands never interleave. Before working, each operation checks the
 * camera's numbered mode with `status()`, then switches it with `mode()`; `stopped()` refuses
 * while it is recording, capturing or in mode 4. `library()` lists files in mode 2 and fills
 * `knownMedia`, which downloads require, while `snapshot()` reads the settings menu in mode 3 and
 * caches it in `menuItems`.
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
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.HttpUrl

/**
 * The engine defaults to a GpNativeEngine built from the same endpoint and io, and tests or
 * callers can pass another.
 */
internal class GpScheme(
    override val endpoint: DeviceEndpoint,
    private val io: SchemeIo,
    private val engine: GpEngine = GpNativeEngine(endpoint, io),
) : CameraScheme {
    override val protocol = CameraProtocol.GP
    override val rtspPort = 8080
    private val mutex = Mutex()
    private val closed = AtomicBoolean(false)
    @Volatile private var identified = false
    /**
     * This map is keyed by media path and holds only videos from the latest listing. It is a
     * concurrent map because `call()` reads it outside the mutex.
     */
    private val knownMedia = ConcurrentHashMap<String, GpMedia>()
    /**
     * This caches the parsed menu across snapshots; `updateSetting` and `close` reset it to null
     * so the next snapshot asks the engine again.
     */
    private var menuItems: List<GpMenuItem>? = null
    /**
     * This is the last status read by any path. `defaultLivePreview` reads it without the lock,
     * and it stays null until the first status succeeds.
     */
    private var lastStatus: GpState? = null

    override suspend fun identify(): DeviceInfo = mutex.withLock {
        io.checkCurrent()
        try {
            engine.connect()
            val status = engine.status().also { io.checkCurrent(); lastStatus = it }
            identified = true
            // The raw status bytes become space-separated two-digit hex; masking with 0xff turns
            // byte -1 into "ff" rather than a negative number.
            DeviceInfo("GP SDK session", "Tortenia camera", status.raw.joinToString(" ") { "%02x".format(it.toInt() and 0xff) }, protocol)
        } catch (error: Throwable) {
            // Any failure closes the scheme, and `closed` never resets, so a failed identify
            // cannot be retried on this instance.
            close()
            throw error
        }
    }

    override suspend fun listVideos(): List<RemoteVideo> = mutex.withLock {
        verified()
        // The newest videos come first, and equal timestamps are ordered by name, also descending.
        library().filter { GpProtocol.isVideo(it.name) }
            .map { it.video() }
            .sortedWith(compareByDescending<RemoteVideo> { it.timeMillis }.thenByDescending { it.name })
    }

    override fun downloadUrl(path: String): HttpUrl = super.downloadUrl(path)

    override fun defaultLivePreview(): LivePreviewConfig {
        // This returns at once without the mutex or the engine. It has no channels, and recording
        // reflects only the cached status.
        verified()
        return LivePreviewConfig(
            channels = emptyList(),
            selectedId = "",
            recording = lastStatus?.recording,
            generation = io.generation,
            messages = listOf("Reading the camera's live stream information."),
        )
    }

    override suspend fun prepareLivePreview(): LivePreviewConfig = mutex.withLock {
        verified()
        val initial = status()
        // Live preview needs mode 0. If the camera is recording, `stopped` throws before any
        // switch.
        if (initial.mode != 0) {
            stopped(initial)
            mode(0)
        }
        val current = status()
        val host = Rw4Urls.base(endpoint).host
        LivePreviewConfig(
            channels = listOf(
                LiveChannel(
                    "current",
                    "Current camera",
                    "${if (current.rtsp) "rtsp" else "http"}://$host:8080/?action=stream",
                    format = if (current.rtsp) LiveFormat.RTSP else LiveFormat.MJPEG,
                ),
            ),
            selectedId = "current",
            recording = current.recording,
            generation = io.generation,
        )
    }

    override suspend fun readSettings(): CameraSettings = mutex.withLock {
        verified()
        snapshot()
    }

    override suspend fun updateSetting(command: Int, index: Int): CameraSettings = mutex.withLock {
        verified()
        if (command !in GpProtocol.labels) throw IOException("This camera setting is unavailable in this app.")
        val current = snapshot()
        val item = current.items.firstOrNull { it.command == command }
            ?: throw IOException("This firmware did not offer that setting.")
        // An item is only writable when the snapshot was taken in mode 3, not recording, and its
        // current value was read.
        if (!item.writable || item.selectedIndex == null) throw IOException("Stop recording and refresh the camera settings first.")
        val option = item.options.firstOrNull { it.index == index }
            ?: throw IOException("That value was not offered by the camera.")
        stopped(status())
        engine.setParameter(command, option.rawId.toInt())
        verified()
        // Reading the parameter back confirms that the engine stored the raw id it was sent.
        if (engine.parameter(command) != option.rawId.toInt()) {
            throw IOException("The GP camera did not confirm the selected value. Refresh to check.")
        }
        // The cache is cleared so the next snapshot reloads the menu, in case the change altered
        // what it offers.
        menuItems = null
        val refreshed = snapshot()
        val saved = refreshed.items.firstOrNull { it.command == command }
            ?.let { setting -> setting.options.firstOrNull { it.index == setting.selectedIndex }?.rawId }
        if (saved != option.rawId) {
            throw IOException("The new setting could not be verified. Refresh to check.")
        }
        refreshed
    }

    override suspend fun setRecording(recording: Boolean): CameraSettings = mutex.withLock {
        verified()
        var before = status()
        // Only starting recording forces video mode 0. Stopping keeps whatever mode is current,
        // and the next check rejects any mode other than 0.
        if (recording && before.mode != 0) {
            stopped(before)
            mode(0)
            before = status()
        }
        if (before.recording != recording) {
            if (before.mode != 0 || before.capturing) {
                throw IOException("Select video mode on the camera before changing recording.")
            }
            verified()
            engine.toggleRecording()
            // Poll up to three times until the camera reports the requested state.
            var confirmed = false
            // The first attempt reads status immediately, and later attempts wait 200 ms each, so
            // confirmation takes at most about 400 ms of delay.
            repeat(3) { attempt ->
                if (confirmed) return@repeat
                if (attempt > 0) delay(200)
                confirmed = status().recording == recording
            }
            if (!confirmed) throw IOException("The GP camera did not confirm its recording state. Refresh to check.")
        }
        // The result is a fresh snapshot, and the camera must still report the requested recording
        // state.
        snapshot().also {
            if (it.recording != recording) throw IOException("The recording state changed again. Refresh to check.")
        }
    }

    override fun newDownloadCall(path: String, offset: Long): Call = call(path, false)
    override fun newThumbnailCall(path: String): Call = call(path, true)
    private fun call(path: String, thumbnail: Boolean): Call {
        verified()
        Rw4Urls.validatePath(path)
        // A path is only accepted if the most recent `library()` listed it as a video.
        if (!knownMedia.containsKey(path)) throw IOException("Refresh the GP video list before downloading this file.")
        return GpTransferCall(
            downloadUrl(path),
            thumbnail,
            { fetch(path, thumbnail) },
        )
    }

    private suspend fun fetch(path: String, thumbnail: Boolean): File = mutex.withLock {
        verified()
        val remembered = knownMedia[path] ?: throw IOException("The GP recording is no longer available. Refresh camera videos.")
        // The library is listed again, and exactly one entry must carry the remembered
        // fingerprint. This listing also rebuilds `knownMedia`.
        val media = library().singleOrNull { it.fingerprint == remembered.fingerprint }
            ?: throw IOException("The GP recording changed or is no longer available. Refresh camera videos.")
        verified()
        val destination = engine.transfer(media, thumbnail)
        // If the session stopped being current while the transfer ran, the downloaded file is
        // deleted before the error propagates.
        try {
            verified()
        } catch (error: Throwable) {
            destination.delete()
            throw error
        }
        return@withLock destination
    }

    private suspend fun library(): List<GpMedia> {
        stopped(status())
        mode(2)
        val files = engine.files().map { GpProtocol.validateMedia(it) }
        verified()
        // The listing is rejected if it has more than 10,000 entries or if any index or
        // fingerprint appears twice, since either would make matching ambiguous.
        if (files.size > 10_000 || files.map { it.index }.distinct().size != files.size || files.map { it.fingerprint }.distinct().size != files.size) {
            throw IOException("The GP camera returned an ambiguous file index. Refresh camera videos.")
        }
        // Earlier entries are dropped, so paths missing from this listing can no longer be
        // downloaded.
        knownMedia.clear()
        files.filter { GpProtocol.isVideo(it.name) }.forEach { knownMedia[it.path] = it }
        return files
    }

    private suspend fun snapshot(): CameraSettings {
        verified()
        val initial = status()
        // Mode 4 blocks the menu just as recording and capturing do, and the result then has no
        // items.
        val blocked = initial.recording || initial.capturing || initial.mode == 4
        if (blocked) {
            return CameraSettings(
                items = emptyList(),
                recording = initial.recording,
                generation = io.generation,
                messages = listOf("Stop recording before opening the GP camera menu."),
            )
        }
        mode(3)
        val menu = menuItems ?: GpProtocol.menu(engine.menu()).also {
            verified()
            menuItems = it
        }
        val warnings = mutableListOf<String>()
        val items = menu.map { item ->
            val selected = try {
                engine.parameter(item.id).also { verified() }
            } catch (_: IOException) {
                verified()
                warnings += "Some current setting values could not be read."
                null
            }
            CameraSetting(
                command = item.id,
                label = item.label,
                options = item.options,
                selectedIndex = item.options.firstOrNull { it.rawId.toInt() == selected }?.index,
                writable = false,
            )
        }
        // Status is read again after the parameter reads, and writability is decided from this
        // later status.
        val status = status()
        if (items.isEmpty()) warnings += "This firmware did not offer any supported camera settings."
        return CameraSettings(
            items = items.map { it.copy(writable = !status.recording && status.mode == 3 && it.selectedIndex != null) },
            recording = status.recording,
            generation = io.generation,
            messages = warnings.distinct(),
        )
    }

    private suspend fun mode(value: Int) {
        val current = status()
        // If the camera is already in the requested mode, no command is sent.
        if (current.mode == value) return
        stopped(current)
        verified()
        engine.setMode(value)
        if (status().mode != value) throw IOException("The GP camera did not confirm its new operating mode.")
    }

    private suspend fun status(): GpState {
        verified()
        // Every successful status read refreshes `lastStatus`, and only after the session is
        // checked again.
        return engine.status().also { verified(); lastStatus = it }
    }

    private fun stopped(status: GpState) {
        if (status.recording || status.capturing || status.mode == 4) {
            throw IOException("Stop recording in Camera settings, then retry this operation.")
        }
    }

    private fun verified() {
        io.checkCurrent()
        if (!identified || closed.get()) throw IOException("Connect to a verified GP camera first.")
    }

    override fun close() {
        // `identified` is cleared on every call, but the engine is closed and the caches are
        // cleared only on the first call.
        identified = false
        if (closed.compareAndSet(false, true)) {
            engine.close()
            knownMedia.clear()
            menuItems = null
        }
    }
}

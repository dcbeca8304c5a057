/*
 * Coordinates a dash camera's settings, recording state and live view over three injected
 * functions: verify returns a token for the current connection, and read and write send numbered
 * commands and return raw responses. Each public suspend operation runs on the IO dispatcher under
 * one mutex, takes a token from verify and gathers a Snapshot of menu, status and recording. The
 * token is checked again before results are returned, so data from a changed network is rejected.
 * Writes are acknowledged, then polled until the camera reports the requested value, and optional
 * reads go through partial so their failures become messages.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraSettings
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.LiveChannel
import com.example.dashcam.model.LivePreviewConfig
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The class sends commands to the camera only through read and write. Tokens from verify are
 * compared only for equality; a mismatch means the connection changed.
 */
class Rw4Controls(
    private val verify: (DeviceEndpoint) -> Long,
    private val read: suspend (DeviceEndpoint, Int, Long) -> String,
    private val write: suspend (DeviceEndpoint, Int, Int, Long) -> String,
) {

    /**
     * Serializes whole operations so one caller's write and confirmation reads cannot interleave
     * with another's. The kotlinx Mutex is not reentrant, so the private helpers never lock, and a
     * public method called from inside a locked block would suspend forever.
     */
    private val mutex = Mutex()

    /**
     * Needs no camera reads and takes no lock. It offers one channel, and recording is null
     * because its state was not read.
     */
    fun defaultLivePreview(endpoint: DeviceEndpoint): LivePreviewConfig =
        LivePreviewConfig(
            channels = listOf(
                LiveChannel(
                    id = "front",
                    label = "Camera stream",
                    url = Rw4Urls.live(endpoint),
                    menuIndex = null,
                )
            ),
            selectedId = "front",
            recording = null,
            generation = verify(endpoint),
        )

    /**
     * Read-only path: one snapshot is parsed into settings, and the token is checked both after
     * the reads and while building the result.
     */
    suspend fun readSettings(endpoint: DeviceEndpoint): CameraSettings = withContext(Dispatchers.IO) {
        mutex.withLock {
            val generation = verify(endpoint)
            val snapshot = snapshot(endpoint, generation)
            settings(endpoint, generation, snapshot)
        }
    }

    suspend fun updateSetting(
        endpoint: DeviceEndpoint,
        command: Int,
        index: Int,
    ): CameraSettings = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Rejects unknown commands before any network traffic, so no token or snapshot is
            // taken for them.
            if (command !in Rw4ControlParser.settingNames) {
                throw IOException("This camera setting is not available in this app.")
            }

            val generation = verify(endpoint)
            val snapshot = snapshot(endpoint, generation)
            val current = settings(endpoint, generation, snapshot)
            val item = current.items.firstOrNull { it.command == command }
                ?: throw IOException("This firmware does not support that setting.")

            // Blocks writes both while recording and when the recording state is unknown (null).
            if (snapshot.recording != false) {
                throw IOException("Stop recording before changing camera settings.")
            }
            // The index must be one of the options the camera's own menu listed for this setting.
            if (!item.writable || item.options.none { it.index == index }) {
                throw IOException("That value was not offered by the camera. Refresh its settings.")
            }

            // Write, then acknowledge, then confirmStatus, which polls the status read (2002)
            // until this command reports the new index.
            val response = write(endpoint, command, index, generation)
            Rw4ControlParser.acknowledge(response, command)
            confirmStatus(endpoint, command, index, generation)

            // A second, fresh snapshot checks the value again through the full settings parser,
            // not only the raw status map.
            val after = settings(
                endpoint = endpoint,
                generation = generation,
                data = snapshot(endpoint, generation),
            )
            if (after.items.firstOrNull { it.command == command }?.selectedIndex != index) {
                throw IOException(
                    "The camera accepted the request but its new setting could not be verified. Refresh to check."
                )
            }
            after
        }
    }

    suspend fun setRecording(
        endpoint: DeviceEndpoint,
        recording: Boolean,
    ): CameraSettings = withContext(Dispatchers.IO) {
        mutex.withLock {
            val generation = verify(endpoint)
            // Reads only the recording state (2005), not a full snapshot, so no write is sent when
            // the camera is already in the requested state.
            val current = Rw4ControlParser.recording(read(endpoint, 2005, generation))
            if (current != recording) {
                // Command 1100 takes 1 to start and 0 to stop recording.
                val value = if (recording) 1 else 0
                val response = write(endpoint, 1100, value, generation)
                Rw4ControlParser.acknowledge(response, 1100)

                // Poll the recording state a few times until the camera reports the requested value.
                var confirmed = false
                // Up to three reads with 200 ms between them, so at most 400 ms of waiting before
                // giving up.
                for (attempt in 0 until 3) {
                    if (attempt > 0) delay(200)
                    if (
                        Rw4ControlParser.recording(read(endpoint, 2005, generation)) == recording
                    ) {
                        confirmed = true
                        break
                    }
                }
                if (!confirmed) {
                    throw IOException(
                        "The camera did not confirm the new recording state. Refresh to check."
                    )
                }
            }

            // Runs even when no write was needed. If the snapshot's recording read fails,
            // recording is null and the check below throws too.
            val updated = settings(endpoint, generation, snapshot(endpoint, generation))
            if (updated.recording != recording) {
                throw IOException("The recording state changed again. Refresh to check.")
            }
            updated
        }
    }

    suspend fun prepareLivePreview(
        endpoint: DeviceEndpoint,
    ): LivePreviewConfig = withContext(Dispatchers.IO) {
        mutex.withLock {
            val generation = verify(endpoint)
            live(endpoint, generation)
        }
    }

    suspend fun selectLiveChannel(
        endpoint: DeviceEndpoint,
        channelId: String,
    ): LivePreviewConfig = withContext(Dispatchers.IO) {
        mutex.withLock {
            val generation = verify(endpoint)
            val current = live(endpoint, generation)
            val channel = current.channels.firstOrNull { it.id == channelId }
                ?: throw IOException("That camera channel is no longer available. Refresh live view.")

            // Only menu channels carry a menuIndex. The front, rear and current channels switch
            // nothing on the camera and only change selectedId.
            channel.menuIndex?.let { index ->
                val response = write(endpoint, 3028, index, generation)
                Rw4ControlParser.acknowledge(response, 3028)
                confirmStatus(endpoint, 3028, index, generation)
            }

            // The token is checked again because a write may have happened since live() checked
            // it.
            ensureGeneration(endpoint, generation)
            current.copy(selectedId = channel.id)
        }
    }

    /**
     * Per-call data from one set of reads. messages is mutable so live() and partial can append to
     * it after the snapshot is built.
     */
    private data class Snapshot(
        val menu: Map<Int, CameraMenuEntry>,
        val status: Map<Int, Int>,
        val recording: Boolean?,
        val rawMenu: String,
        val rawStatus: String,
        val messages: MutableList<String>,
    )

    private suspend fun snapshot(
        endpoint: DeviceEndpoint,
        generation: Long,
    ): Snapshot {
        val messages = mutableListOf<String>()
        var rawMenu = ""
        var rawStatus = ""

        /**
         * Each read is independent, so a failed menu read leaves an empty map but the status and
         * recording reads still run.
         */
        val menu = partial(messages, "Camera menu unavailable on this firmware.") {
            Rw4ControlParser.menu(read(endpoint, 3031, generation).also { rawMenu = it })
        } ?: emptyMap()

        val status = partial(
            messages,
            "Current setting values could not be read. Settings are read-only.",
        ) {
            Rw4ControlParser.status(read(endpoint, 2002, generation).also { rawStatus = it })
        } ?: emptyMap()

        val recording = partial(
            messages,
            "Recording state could not be verified. Changes are disabled.",
        ) {
            // Left null when the read fails; callers treat null as unknown.
            Rw4ControlParser.recording(read(endpoint, 2005, generation))
        }
        /**
         * Checked once after all three reads, so a network change during any of them discards the
         * whole snapshot.
         */
        ensureGeneration(endpoint, generation)
        return Snapshot(menu, status, recording, rawMenu, rawStatus, messages)
    }

    private fun settings(
        endpoint: DeviceEndpoint,
        generation: Long,
        data: Snapshot,
    ): CameraSettings {
        ensureGeneration(endpoint, generation)
        val items = Rw4ControlParser.settings(data.menu, data.status, data.recording)
        // Copied so the message added below does not go back into the snapshot; distinct drops
        // repeats.
        val messages = data.messages.toMutableList()
        if (items.isEmpty()) {
            messages += "This firmware did not offer any supported camera settings."
        }
        return CameraSettings(
            items = items,
            recording = data.recording,
            generation = generation,
            rawMenu = data.rawMenu,
            rawStatus = data.rawStatus,
            messages = messages.distinct(),
        )
    }

    private suspend fun live(
        endpoint: DeviceEndpoint,
        generation: Long,
    ): LivePreviewConfig {
        val data = snapshot(endpoint, generation)
        // When the camera offers a channel menu (command 3028), channels come from it; otherwise
        // the code falls back to front and rear.
        val preferredOptions = data.menu[3028]?.options.orEmpty()

        val channels: List<LiveChannel>
        val selected: String

        if (preferredOptions.isNotEmpty()) {
            val current = data.status[3028]
            val menuChannels = preferredOptions.map { option ->
                LiveChannel(
                    id = "menu:${option.index}",
                    label = option.label,
                    url = Rw4Urls.live(endpoint),
                    menuIndex = option.index,
                )
            }
            // Example: the menu offers indexes 0 and 1 and the status reports 2 (or nothing). No
            // channel matches, so "current" is placed first, followed by menu:0 and menu:1, and
            // "current" is selected.
            val currentChannel = menuChannels.firstOrNull { it.menuIndex == current }
            channels = if (currentChannel == null) {
                data.messages += "The selected camera could not be identified. Live view uses its current stream."
                listOf(
                    LiveChannel(
                        id = "current",
                        label = "Current camera",
                        url = Rw4Urls.live(endpoint),
                        menuIndex = null,
                    )
                ) + menuChannels
            } else {
                menuChannels
            }
            selected = currentChannel?.id ?: "current"
        } else {
            // A failed read and a false result are treated the same way, so either case yields
            // only the front channel.
            val rear = partial(
                data.messages,
                "Additional camera availability could not be verified.",
            ) {
                Rw4ControlParser.rearCamera(read(endpoint, 2006, generation))
            } == true

            channels = buildList {
                add(
                    LiveChannel(
                        id = "front",
                        label = "Front camera",
                        url = Rw4Urls.live(endpoint),
                        menuIndex = null,
                    )
                )
                if (rear) {
                    add(
                        LiveChannel(
                            id = "rear",
                            label = "Rear camera",
                            url = Rw4Urls.live(endpoint, rear = true),
                            menuIndex = null,
                        )
                    )
                }
            }
            selected = "front"
        }

        ensureGeneration(endpoint, generation)
        return LivePreviewConfig(
            channels = channels,
            selectedId = selected,
            recording = data.recording,
            generation = generation,
            messages = data.messages.distinct(),
        )
    }

    private suspend fun confirmStatus(
        endpoint: DeviceEndpoint,
        command: Int,
        index: Int,
        generation: Long,
    ) {
        // repeat is inline, so return leaves confirmStatus as soon as the status matches. Three
        // reads at 200 ms spacing before the exception.
        repeat(3) { attempt ->
            if (attempt > 0) delay(200)
            if (
                Rw4ControlParser.status(read(endpoint, 2002, generation))[command] == index
            ) {
                return
            }
        }
        throw IOException(
            "The camera accepted the request but did not confirm the selected value. Refresh to check."
        )
    }

    /**
     * Throws when verify's token differs from the token the operation started with.
     */
    private fun ensureGeneration(
        endpoint: DeviceEndpoint,
        generation: Long,
    ) {
        if (verify(endpoint) != generation) {
            throw IOException("The Wi-Fi network changed. Reconnect to the camera.")
        }
    }

    // Runs an optional camera read; an I/O failure records the message and yields null.
    private suspend fun <T> partial(
        messages: MutableList<String>,
        message: String,
        operation: suspend () -> T,
    ): T? = try {
        operation()
    } catch (cause: CancellationException) {
        throw cause
    } catch (error: IOException) {
        messages += message
        null
    }
}

/*
 * Backs the dashboard screen by keeping one DashboardState flow that the UI observes, and updating
 * it for camera connection, video listing, downloads, saved clips, live-preview checks and camera
 * settings. Connecting goes through app.rw4Client and records the session with the application. It
 * then lists videos and maps them to UI items on a background dispatcher. Two counters are bumped
 * before new work starts so that late results from cancelled or superseded coroutines are dropped:
 * operationRevision for connect and list work, and settingsRevision for settings work. Download
 * tasks and saved clips are merged into download rows with a per-task speed, and network route
 * changes force a disconnect when the route is lost or its generation moves on.
 */
package com.example.dashcam

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dashcam.clip.SavedClip
import com.example.dashcam.download.DownloadForegroundService
import com.example.dashcam.download.DownloadRepository
import com.example.dashcam.download.DownloadStatus
import com.example.dashcam.download.DownloadTask
import com.example.dashcam.model.CameraSettings
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.RemoteVideo
import com.example.dashcam.model.VideoKind
import com.example.dashcam.network.HisiProtocolException
import com.example.dashcam.network.NovatekProtocolException
import com.example.dashcam.network.RouteState
import com.example.dashcam.network.RouteStatus
import com.example.dashcam.network.Rw4ProtocolException
import com.example.dashcam.network.Rw4Urls
import com.example.dashcam.network.SchemeProtocolException
import com.example.dashcam.thumbnails.ThumbnailSource
import com.example.dashcam.ui.CameraSettingItem
import com.example.dashcam.ui.CameraSettingOption
import com.example.dashcam.ui.CameraSettingsUiState
import com.example.dashcam.ui.DashboardState
import com.example.dashcam.ui.DownloadItem
import com.example.dashcam.ui.VideoCategory
import com.example.dashcam.ui.VideoItem
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the latest video-to-item mapping job. It is cancelled whenever a new mapping starts or
     * the connection is torn down.
     */
    private var mappingJob: Job? = null
    /**
     * Holds the single in-flight settings read or write. Starting a new one cancels the previous
     * one.
     */
    private var settingsJob: Job? = null
    /**
     * Incremented by each settings request and by resetSettings. A settings coroutine only touches
     * state while its captured value still equals this counter.
     */
    private var settingsRevision = 0L
    private val app = application as DashcamApplication
    /**
     * Holds the last successfully connected address under the key "address". It is written only
     * after a connect succeeds.
     */
    private val preferences = app.getSharedPreferences("rw4", Context.MODE_PRIVATE)
    /**
     * Session snapshot taken once at construction. When present, the view model starts out
     * connected and reloads the video list in init without reconnecting.
     */
    private val restoredSession = app.session.value
    /**
     * The initial address comes from the restored session first, then the saved preference, then
     * the built-in default.
     */
    private val _state = MutableStateFlow(
        DashboardState(
            address = restoredSession?.endpoint?.let { "${it.host}:${it.port}" }
                ?: preferences.getString("address", null)
                ?: "192.168.10.1:8082",
            connected = restoredSession != null,
            status = restoredSession?.info?.version?.let { "Connected · ${EnglishText.error(it, "Rexing dash cam")}" },
        ),
    )
    val state: StateFlow<DashboardState> = _state.asStateFlow()

    /**
     * The endpoint currently targeted. After a successful connect it is replaced by the endpoint
     * the client reports, which may differ from the typed one.
     */
    private var endpoint = restoredSession?.endpoint ?: DeviceEndpoint()
    /**
     * The last listed camera videos. publishVideos compares this reference with its snapshot to
     * detect that a newer list arrived.
     */
    private var remoteVideos: List<RemoteVideo> = emptyList()
    /**
     * Generation of the accepted connection, or -1 when there is none. Route updates and
     * canOpenLivePreview compare against it.
     */
    private var connectedGeneration = restoredSession?.generation ?: -1L
    /**
     * Formats as month-day hour:minute in the device's current zone, without year or seconds.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault())

    // Last (time, bytes) sample per task and the transfer rate derived from it.
    private val speedSamples = mutableMapOf<String, Pair<Long, Long>>()
    private val speeds = mutableMapOf<String, Long>()
    /**
     * Thumbnail cache for completed downloads, keyed by task id. A null value is stored as well,
     * so a missing file is not looked up again for that id.
     */
    private val localThumbnails = mutableMapOf<String, ThumbnailSource?>()

    // Bumped for every new connect/load so results of superseded operations are ignored.
    private var operationRevision = 0L
    /**
     * The connect or list coroutine currently running. It is cancelled before any new connect,
     * refresh or disconnect.
     */
    private var operation: Job? = null

    /**
     * Read from the application on each access instead of being stored.
     */
    private val repository: DownloadRepository get() = app.downloads

    init {
        viewModelScope.launch {
            // Either flow changing re-emits the latest pair, so rows are rebuilt whenever tasks or
            // clips change.
            combine(repository.tasks, app.clips.savedClips, ::combineTasksAndClips)
                .collect(DashboardStateCollector(this@AppViewModel))
        }
        // A restored session is treated as connected, so the list loads directly. The revision is
        // bumped like any other load, so a later connect or refresh supersedes it.
        if (restoredSession != null) {
            operationRevision += 1
            val revision = operationRevision
            operation = viewModelScope.launch { loadVideos(endpoint, revision) }
        }
        viewModelScope.launch {
            // Runs for the life of the view model and tears down the connection state when the
            // route changes underneath it.
            app.networkRoute.state.collect(RouteStateCollector(this@AppViewModel))
        }
    }

    /**
     * Only pairs the two lists so combine emits a single value; nothing is filtered here.
     */
    private fun combineTasksAndClips(
        tasks: List<DownloadTask>,
        clips: List<SavedClip>
    ): Pair<List<DownloadTask>, List<SavedClip>> = tasks to clips

    /**
     * Turns each tasks/clips pair into DownloadItem rows and writes them into state, with clip
     * rows listed before download rows.
     */
    private class DashboardStateCollector(
        private val model: AppViewModel
    ) : FlowCollector<Pair<List<DownloadTask>, List<SavedClip>>> {
        override suspend fun emit(value: Pair<List<DownloadTask>, List<SavedClip>>) {
            val (tasks, clips) = value
            // A monotonic clock is used, so wall-clock changes cannot distort the computed speed.
            val now = SystemClock.elapsedRealtime()
            val downloadItems = tasks.map { task ->
                if (task.status == DownloadStatus.DOWNLOADING) {
                    val sample = model.speedSamples[task.id]
                    // Start a new sample when none exists or the byte count went backwards; otherwise resample at most once per second.
                    if (sample == null || task.bytesDone < sample.second) {
                        model.speedSamples[task.id] = now to task.bytesDone
                        model.speeds[task.id] = 0L
                    } else if (now - sample.first >= 1_000L) {
                        // Example: a last sample of 10 000 ms at 2 000 000 bytes and a current 11
                        // 500 ms at 3 500 000 bytes gives 1 500 000 × 1000 / 1500 = 1 000 000
                        // bytes per second. Between resamples the previous speed keeps showing.
                        model.speeds[task.id] = ((task.bytesDone - sample.second) * 1_000L / (now - sample.first)).coerceAtLeast(0L)
                        model.speedSamples[task.id] = now to task.bytesDone
                    }
                } else {
                    // Tasks that are not downloading drop their sample, so a resumed task starts
                    // over at speed 0.
                    model.speedSamples.remove(task.id)
                    model.speeds.remove(task.id)
                }
                DownloadItem(
                    id = task.id,
                    name = EnglishText.fileName(task.name),
                    timestamp = model.displayTime(task.timeMillis),
                    status = com.example.dashcam.ui.DownloadStatus.valueOf(task.status.name),
                    bytesDone = task.bytesDone,
                    totalBytes = task.totalBytes ?: 0L,
                    speedBytesPerSecond = model.speeds[task.id] ?: 0L,
                    error = task.error?.let { EnglishText.error(it, "Download failed. Check the camera connection and try again.") },
                    thumbnail = model.completedThumbnail(task)
                )
            }
            // Saved clips always appear as completed rows, with the clip file itself as the
            // thumbnail.
            val clipItems = clips.map { clip ->
                DownloadItem(
                    id = "$CLIP_PREFIX${clip.id}",
                    name = clip.name,
                    timestamp = "${model.displayTime(clip.timeMillis)} · ${String.format(
                        Locale.US,
                        "%.1f",
                        clip.durationMs / 1_000.0
                    )} s clip",
                    status = com.example.dashcam.ui.DownloadStatus.COMPLETED,
                    bytesDone = clip.sizeBytes,
                    totalBytes = clip.sizeBytes,
                    thumbnail = ThumbnailSource.Local(clip.file)
                )
            }
            // Only the downloads field is replaced; the rest of the state is kept.
            model._state.update { state ->
                state.copy(downloads = clipItems + downloadItems)
            }
        }
    }

    /**
     * Acts only while connected. A lost route, or a generation different from the accepted one,
     * counts as a disconnect.
     */
    private class RouteStateCollector(
        private val model: AppViewModel
    ) : FlowCollector<RouteState> {
        override suspend fun emit(value: RouteState) {
            if (
                model._state.value.connected &&
                (value.status == RouteStatus.LOST || value.generation != model.connectedGeneration)
            ) {
                // Pauses downloads, invalidates and cancels connect or list work, and resets
                // settings before showing the error. The video list itself stays on screen.
                model.repository.pauseAll()
                model.operationRevision += 1
                model.operation?.cancel()
                model.resetSettings()
                model._state.update {
                    it.copy(
                        connected = false,
                        connecting = false,
                        loadingVideos = false,
                        error = "Camera disconnected. Downloads paused. Join your Rexing dash cam's Wi-Fi network and reconnect."
                    )
                }
            }
        }
    }

    /**
     * Parses the address first. A parse failure only shows an error and leaves the current
     * connection and downloads untouched.
     */
    fun connect(address: String) {
        val target = try {
            parseEndpoint(address)
        } catch (exception: Exception) {
            showError(EnglishText.error(exception.message, "Invalid camera address."))
            return
        }
        beginConnect(target)
    }

    /**
     * afterConnected runs once the connected state is published and before the video list loads.
     * It never runs if the connect fails or is cancelled.
     */
    private fun beginConnect(target: DeviceEndpoint, afterConnected: (() -> Unit)? = null) {
        operationRevision += 1
        val revision = operationRevision
        operation?.cancel()
        mappingJob?.cancel()
        resetSettings()
        // Downloads keep running only when reconnecting to the same endpoint while still
        // connected; any other case pauses them.
        if (target != endpoint || !_state.value.connected) repository.pauseAll()
        endpoint = target
        // Clears the application's session before connecting, so settings and live preview are
        // refused until this connect succeeds.
        app.clearConnection()
        val address = "${target.host}:${target.port}"
        remoteVideos = emptyList()
        _state.update {
            it.copy(
                address = address,
                connected = false,
                connecting = true,
                videos = emptyList(),
                loadingVideos = false,
                error = null,
                status = "Connecting to camera...",
            )
        }
        operation = viewModelScope.launch {
            try {
                val info = app.rw4Client.connect(target)
                // The client may settle on a different endpoint than the one requested. That
                // endpoint is the one stored, saved to preferences and used for listing.
                val discovered = app.rw4Client.connectedEndpoint()
                endpoint = discovered
                val connectedAddress = "${discovered.host}:${discovered.port}"
                // The generation returned by recordConnection is what RouteStateCollector and
                // canOpenLivePreview later compare against.
                connectedGeneration = app.recordConnection(discovered, info).generation
                preferences.edit().putString("address", connectedAddress).apply()
                _state.update {
                    it.copy(
                        address = connectedAddress,
                        connected = true,
                        connecting = false,
                        deviceName = "Rexing dash cam",
                        error = null,
                        status = "Connected · ${EnglishText.error(info.version, "Rexing dash cam")}",
                    )
                }
                afterConnected?.invoke()
                loadVideos(discovered, revision)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                app.clearConnection()
                app.diagnostics.record(
                    "camera",
                    "connect_failed",
                    mapOf(
                        "errorType" to exception.javaClass.simpleName,
                        "message" to exception.message,
                    ),
                )
                // The session is cleared either way, but only the newest connect may show its
                // error.
                if (revision == operationRevision) {
                    _state.update {
                        it.copy(
                            connected = false,
                            connecting = false,
                            loadingVideos = false,
                            error = connectionError(exception),
                            status = null,
                        )
                    }
                }
            }
        }
    }

    /**
     * Lists the videos, then waits for the mapped items to be published, so loadingVideos turns
     * false only after the list appears.
     */
    private suspend fun loadVideos(target: DeviceEndpoint, revision: Long) {
        // This update is not revision-guarded; every caller bumps operationRevision before
        // launching this.
        _state.update { it.copy(loadingVideos = true, error = null) }
        try {
            remoteVideos = app.rw4Client.listVideos(target)
            app.diagnostics.record("camera", "videos_loaded", mapOf("videoCount" to remoteVideos.size))
            // join also returns if this mapping is cancelled by a later publishVideos call.
            publishVideos().join()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            app.diagnostics.record(
                "camera",
                "video_list_failed",
                mapOf(
                    "errorType" to exception.javaClass.simpleName,
                    "message" to exception.message,
                ),
            )
            if (revision == operationRevision) {
                showError(EnglishText.error(exception.message, "Unable to load videos. Tap Refresh to try again."))
            }
        } finally {
            // Only the current operation clears the flag, so a cancelled load cannot hide its
            // successor's loading indicator.
            if (revision == operationRevision) {
                _state.update { it.copy(loadingVideos = false) }
            }
        }
    }

    /**
     * When disconnected, refresh becomes a full connect to the address shown in state. When
     * connected, the current list stays visible while it reloads.
     */
    fun refresh() {
        if (!_state.value.connected) {
            connect(_state.value.address)
            return
        }
        operation?.cancel()
        operationRevision += 1
        val revision = operationRevision
        operation = viewModelScope.launch { loadVideos(endpoint, revision) }
    }

    /**
     * Stops an in-progress connect and drops the route. Unlike disconnect, it does not pause
     * downloads or clear the video list or the current error.
     */
    fun cancelConnect() {
        operationRevision += 1
        operation?.cancel()
        mappingJob?.cancel()
        resetSettings()
        app.networkRoute.disconnect()
        app.clearConnection()
        _state.update {
            it.copy(
                connected = false,
                connecting = false,
                loadingVideos = false,
                status = null,
            )
        }
    }

    /**
     * Full teardown: pauses all downloads, drops the route and session, and clears the videos and
     * any error.
     */
    fun disconnect() {
        operationRevision += 1
        operation?.cancel()
        mappingJob?.cancel()
        resetSettings()
        repository.pauseAll()
        app.networkRoute.disconnect()
        app.clearConnection()
        remoteVideos = emptyList()
        _state.update {
            it.copy(
                connected = false,
                connecting = false,
                loadingVideos = false,
                videos = emptyList(),
                status = null,
                error = null,
            )
        }
    }

    /**
     * Returns the value from repository.enqueue. It returns null when not connected or when the id
     * is not in the current list, and shows an error only in the first case.
     */
    fun queueDownload(id: String): String? {
        if (!_state.value.connected) {
            showError("Connect to your Rexing dash cam before downloading videos.")
            return null
        }
        val video = remoteVideos.firstOrNull { it.id == id } ?: return null
        val task = repository.enqueue(endpoint, video)
        // Republishes the list so the video row picks up its new downloadTaskId.
        publishVideos()
        return task
    }

    fun pause(id: String) {
        repository.pause(id)
    }

    /**
     * Resumes at once when connected to the task's own endpoint. Otherwise it reconnects to that
     * endpoint and resumes from the afterConnected callback.
     */
    fun resume(id: String) {
        val task = repository.tasks.value.firstOrNull { it.id == id } ?: return
        val start = {
            repository.resume(id)
            startTransfers(id)
        }
        if (_state.value.connected && task.endpoint == endpoint) start() else beginConnect(task.endpoint, start)
    }

    /**
     * check turns a false result from DownloadForegroundService.start into an exception, so a
     * false result and a thrown error both pause the task and show the same message.
     */
    private fun startTransfers(id: String) {
        try {
            check(DownloadForegroundService.start(app)) { "Foreground start unavailable" }
            _state.update { it.copy(error = null) }
        } catch (_: Exception) {
            repository.pause(id)
            showError("Download paused. Keep the app open and tap Resume.")
        }
    }

    /**
     * Ids with CLIP_PREFIX go to the clip store, which may refuse the removal; all other ids are
     * download tasks.
     */
    fun delete(id: String) {
        if (id.startsWith(CLIP_PREFIX)) {
            if (!app.clips.remove(id.removePrefix(CLIP_PREFIX))) {
                showError("Clip is in use or no longer available. Please try again later.")
            }
            return
        }
        repository.remove(id)
        // Drops the cached thumbnail for the removed task. publishVideos then clears the link from
        // its video row.
        localThumbnails.remove(id)
        publishVideos()
    }

    fun localFile(id: String): File? {
        if (id.startsWith(CLIP_PREFIX)) {
            // The clip id is passed without its prefix, since the clip store uses the bare id.
            return app.clips.fileFor(id.removePrefix(CLIP_PREFIX)) ?: run {
                showError("This local clip is no longer available.")
                null
            }
        }
        // An unknown task id returns null without showing a message.
        val task = repository.tasks.value.firstOrNull { it.id == id } ?: return null
        return repository.fileFor(task) ?: run {
            showError("This video is missing or has not finished downloading.")
            null
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    /**
     * Every message passes through EnglishText.error with a generic fallback.
     */
    fun showError(message: String) {
        _state.update {
            it.copy(error = EnglishText.error(message, "Unable to complete this action. Please try again."))
        }
    }

    // Thumbnails of finished downloads are looked up once per task and cached.
    private fun completedThumbnail(task: DownloadTask): ThumbnailSource? {
        if (task.status != DownloadStatus.COMPLETED) return null
        if (!localThumbnails.containsKey(task.id)) {
            localThumbnails[task.id] = repository.fileFor(task)?.let { ThumbnailSource.Local(it) }
        }
        return localThumbnails[task.id]
    }

    /**
     * Allows live preview only when the session's endpoint and generation still match the accepted
     * connection, no clip export is active and no setting is being saved. Each failed check shows
     * its own error.
     */
    fun canOpenLivePreview(): Boolean {
        val session = app.session.value
        if (!_state.value.connected || session?.endpoint != endpoint || session?.generation != connectedGeneration) {
            showError("Connect to your Rexing dash cam before opening live preview.")
            return false
        }
        if (app.clips.state.value.isActive) {
            showError("Wait for the clip export to finish, or cancel it before opening live preview.")
            return false
        }
        if (_state.value.cameraSettings.savingKey != null) {
            showError("Wait for the camera setting to finish updating.")
            return false
        }
        return true
    }

    /**
     * Called off the main thread from publishVideos. downloads is keyed by remote path, so a video
     * links to the task whose remotePath equals its path.
     */
    private fun buildVideoItems(
        snapshot: List<RemoteVideo>,
        downloads: Map<String, DownloadTask>,
        endpoint: DeviceEndpoint
    ): List<VideoItem> {
        return snapshot.map { video ->
            VideoItem(
                id = video.id,
                name = EnglishText.fileName(video.name),
                timestamp = displayTime(video.timeMillis),
                category = when (video.kind) {
                    VideoKind.NORMAL -> VideoCategory.NORMAL
                    VideoKind.EMERGENCY -> VideoCategory.EMERGENCY
                    VideoKind.PARKING -> VideoCategory.PARKING
                    else -> VideoCategory.OTHER
                },
                channelLabel = video.channelLabel,
                sizeBytes = video.sizeBytes ?: 0L,
                downloadTaskId = downloads[video.path]?.id,
                thumbnail = ThumbnailSource.Remote(
                    endpoint = endpoint,
                    path = video.path,
                    type = video.type,
                    generation = connectedGeneration,
                    previewPath = video.thumbnailPath,
                    protocol = app.session.value?.info?.protocol
                )
            )
        }
    }

    private fun publishVideos(): Job {
        // Only the latest mapping may finish; earlier ones are cancelled here.
        mappingJob?.cancel()
        val snapshot = remoteVideos
        // The endpoint is captured with the snapshot so that the endpoint check after mapping
        // compares against the camera the list came from.
        val target = endpoint
        // Tasks are matched to videos by comparing remotePath with the video path. Only tasks for
        // the current endpoint are considered.
        val downloads = repository.tasks.value
            .filter { it.endpoint == target }
            .associateBy { it.remotePath }
        val job = viewModelScope.launch {
            val items = withContext(Dispatchers.Default) {
                buildVideoItems(snapshot, downloads, target)
            }
            // Drop the result if the list or the camera changed while mapping.
            if (remoteVideos === snapshot && endpoint == target) {
                _state.update { it.copy(videos = items) }
            }
        }
        mappingJob = job
        return job
    }

    private fun displayTime(timeMillis: Long?): String =
        timeMillis?.let { timeFormatter.format(Instant.ofEpochMilli(it)) } ?: "Time unavailable"

    /**
     * Marks the settings panel open, then reads the settings from the camera.
     */
    fun openSettings() {
        if (!_state.value.connected) {
            showError("Connect to your Rexing dash cam before opening camera settings.")
            return
        }
        _state.update { it.copy(cameraSettings = it.cameraSettings.copy(open = true)) }
        refreshSettings()
    }

    fun closeSettings() = _state.update { it.copy(cameraSettings = it.cameraSettings.copy(open = false)) }

    fun refreshSettings() {
        // A read is not started while a write is pending.
        if (_state.value.cameraSettings.savingKey != null) return
        runSettingsOperation(key = null) { target -> app.rw4Client.readSettings(target) }
    }

    /**
     * Keys and values are the string forms of command numbers and option indices built by
     * publishSettings, so both must parse back to integers. Edits are allowed only when recording
     * is known to be off. Example: key "3" with value "1" sends command 3 and index 1, provided
     * "1" is one of that item's options.
     */
    fun setSetting(key: String, value: String) {
        val settings = _state.value.cameraSettings
        // Ignored silently while any settings request is running.
        if (settings.loading || settings.savingKey != null) return
        val item = settings.items.firstOrNull { it.key == key }
        val command = key.toIntOrNull()
        val index = value.toIntOrNull()
        if (settings.recording != false || item == null || !item.writable ||
            command == null || index == null || item.options.none { it.value == value }
        ) {
            setSettingsError("This setting is not editable. Refresh the camera settings and try again.")
            return
        }
        runSettingsOperation(key) { target -> app.rw4Client.updateSetting(target, command, index) }
    }

    fun setRecording(recording: Boolean) {
        val settings = _state.value.cameraSettings
        // Toggling needs a known recording state; when it is null the request is ignored.
        if (settings.loading || settings.savingKey != null || settings.recording == null) return
        runSettingsOperation("recording") { target -> app.rw4Client.setRecording(target, recording) }
    }

    /**
     * A null key means a read and sets loading; any other key marks that item as saving. The
     * session is captured up front. The result is applied only if no newer request started, and
     * the current session generation, the endpoint and the returned settings' generation all still
     * match the captured session.
     */
    private fun runSettingsOperation(key: String?, request: suspend (DeviceEndpoint) -> CameraSettings) {
        val session = app.session.value
        if (!_state.value.connected || session == null || session.endpoint != endpoint) {
            setSettingsError("Camera disconnected. Reconnect to your dash cam and refresh settings.")
            return
        }
        settingsJob?.cancel()
        settingsRevision += 1
        val revision = settingsRevision
        _state.update {
            it.copy(cameraSettings = it.cameraSettings.copy(loading = key == null, savingKey = key, message = null))
        }
        settingsJob = viewModelScope.launch {
            try {
                val loaded = request(session.endpoint)
                if (
                    revision != settingsRevision ||
                    app.session.value?.generation != session.generation ||
                    endpoint != session.endpoint ||
                    loaded.generation != session.generation
                ) return@launch
                publishSettings(loaded)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A stale failure is dropped. A current one clears pending values and saving flags
                // on every item and asks the user to refresh.
                if (revision != settingsRevision) return@launch
                val message = EnglishText.error(
                    error.message,
                    if (key == null) "Unable to read camera settings. Tap Retry." else
                        "The update could not be confirmed. Refresh to check the camera's current value."
                )
                _state.update { state ->
                    val previous = state.cameraSettings
                    state.copy(
                        cameraSettings = previous.copy(
                            success = null,
                            status = "Refresh to verify the camera's current state.",
                            items = previous.items.map { item -> item.copy(pendingValue = null, saving = false) },
                            message = message
                        )
                    )
                }
            } finally {
                // Runs on every exit, including the early return for a result that no longer
                // matches the session. It only acts while this request is still the newest.
                if (revision == settingsRevision) _state.update { state ->
                    state.copy(cameraSettings = state.cameraSettings.copy(loading = false, savingKey = null))
                }
            }
        }
    }

    /**
     * Rewrites only the cameraSettings part of the state and keeps everything else.
     */
    private fun DashboardState.replaceSettings(transform: CameraSettingsUiState.() -> CameraSettingsUiState) = copy(cameraSettings = cameraSettings.transform())

    private fun setSettingsError(message: String) = _state.update { it.replaceSettings { copy(message = message) } }

    /**
     * The revision is bumped before cancelling, so the cancelled job's finally block sees a
     * mismatch and leaves the fresh default state alone.
     */
    private fun resetSettings() {
        settingsRevision += 1
        settingsJob?.cancel()
        _state.update { it.replaceSettings { CameraSettingsUiState() } }
    }

    /**
     * Converts camera settings into UI items, turning command numbers into keys and option indices
     * into values, which setSetting later parses back.
     */
    private fun publishSettings(settings: CameraSettings) {
        val recording = settings.recording
        val status = when (recording) {
            true -> "Recording is on. Stop recording before changing settings."
            false -> "Recording is off. Start recording when you finish editing."
            null -> "Recording status is unavailable. Settings are read-only."
        }
        val items = settings.items.map { item ->
            CameraSettingItem(
                key = item.command.toString(),
                label = item.label,
                selectedValue = item.selectedIndex?.toString(),
                options = item.options.map { CameraSettingOption(it.index.toString(), it.label) },
                disabledReason = if (item.writable) null else "Not editable in the camera's current state.",
                writable = item.writable,
            )
        }
        // An empty message list gives null. Otherwise each message is passed through
        // EnglishText.error and joined one per line.
        val message = settings.messages.takeIf { it.isNotEmpty() }?.joinToString("\n") { cameraMessage ->
            EnglishText.error(cameraMessage, "Some camera settings are unavailable.")
        }
        // Leaves open, loading and savingKey untouched; the finally block in runSettingsOperation
        // clears the flags.
        _state.update {
            it.replaceSettings {
                copy(
                    recording = recording,
                    status = status,
                    items = items,
                    message = message,
                )
            }
        }
    }

    private fun parseEndpoint(value: String): DeviceEndpoint {
        val text = value.trim().removePrefix("http://").removeSuffix("/")
        require('/' !in text) { "Enter a camera address, such as 192.168.10.1:8082." }
        val parts = text.split(':')
        require(parts.size in 1..2) { "Invalid camera address format." }
        val host = parts[0]
        val port = if (parts.size == 2) parts[1].toIntOrNull() ?: 0 else 8082
        // Rw4Urls.base is called only so that an exception it throws rejects the address; its
        // result is discarded.
        return DeviceEndpoint(host, port).also { Rw4Urls.base(it) }
    }

    /**
     * The four listed protocol exception types return the message as is. Every other error gets a
     * hint about joining the camera's Wi-Fi appended.
     */
    private fun connectionError(exception: Exception): String {
        val message = EnglishText.error(exception.message, "Unable to connect to the camera.")
        if (exception is HisiProtocolException ||
            exception is Rw4ProtocolException ||
            exception is NovatekProtocolException ||
            exception is SchemeProtocolException
        ) return message
        return "$message Join your Rexing dash cam's Wi-Fi network and choose to stay connected without internet."
    }

    private companion object {
        /**
         * Marks saved-clip ids inside the shared downloads list so they can be told apart from
         * download task ids.
         */
        const val CLIP_PREFIX = "clip:"
    }
}

/*
 * Draws the app's Compose screens: the dashboard of camera videos and downloads, the camera
 * settings, the live preview, local playback with clip export, and connection diagnostics.
 * Dashboard and SettingsScreen only read immutable state and report each tap through UiActions
 * callbacks. The other screens call their collaborators directly: the app's client, ClipRepository
 * or ConnectionDiagnostics. Screens keep only view-local state in remember, such as the typed
 * address, the video filter, the polled clip window and status notes. Every button goes through
 * MarkButton, whose dot colour comes from the order of the Mark entries.
 */
package com.example.dashcam.ui

import android.net.Uri
import android.text.format.Formatter
import android.widget.ImageView
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.dashcam.DashcamApplication
import com.example.dashcam.EnglishText
import com.example.dashcam.clip.ClipRepository
import com.example.dashcam.clip.ClipStatus
import com.example.dashcam.diagnostics.ConnectionDiagnostics
import com.example.dashcam.live.MjpegStream
import com.example.dashcam.model.LiveFormat
import com.example.dashcam.model.LivePreviewConfig
import com.example.dashcam.player.ClipSelection
import com.example.dashcam.thumbnails.AsyncThumbnail
import com.example.dashcam.thumbnails.ThumbnailLoader
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The order of these entries matters, because each entry's ordinal sets the hue of its dot in
 * MarkButton, so reordering or inserting entries recolours existing buttons.
 */
private enum class Mark {
    Device,
    Library,
    Wifi,
    Refresh,
    Download,
    Play,
    Pause,
    Video,
    Close,
}

/** One solid circle a mark, told apart by its colour. */
@Composable
private fun MarkButton(mark: Mark, text: String, enabled: Boolean = true, onClick: () -> Unit) =
    OutlinedButton(onClick, enabled = enabled, contentPadding = PaddingValues(horizontal = 12.dp)) {
        // Hue is ordinal times 40 degrees at fixed saturation and value: Device (0) is hue 0 and
        // Close (8) is hue 320.
        Box(Modifier.size(12.dp).background(Color.hsv(mark.ordinal * 40f, 0.7f, 0.8f), CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(text)
    }

@Composable
private fun Title(text: String, onClose: () -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text(text, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
    MarkButton(Mark.Close, "Close", onClick = onClose)
}

@Composable
private fun formatSize(bytes: Long) = Formatter.formatShortFileSize(LocalContext.current, bytes)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Dashboard(state: DashboardState, actions: UiActions, loader: ThumbnailLoader) {
    // Keyed on state.address: edits in the field survive recomposition, but the field resets
    // whenever the state's address changes.
    var address by remember(state.address) { mutableStateOf(state.address) }
    // Null means the "All" filter; remember keeps the choice only while this composable stays in
    // the composition.
    var category by remember { mutableStateOf<VideoCategory?>(null) }
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            // The error banner appears only while state.error is non-null, and its Close button
            // asks the owner to clear the error.
            state.error?.let { error ->
                Row(Modifier.background(MaterialTheme.colorScheme.errorContainer).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(error, Modifier.weight(1f))
                    MarkButton(Mark.Close, "Close", onClick = actions.clearError)
                }
            }
            OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("Camera address") }, singleLine = true)
            Text(if (state.connected) state.deviceName else "Not connected", style = MaterialTheme.typography.titleMedium)
            state.status?.let { Text(it) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Connecting is checked first, so Cancel shows during a connection attempt
                // whatever connected says. Connect sends the typed address, not state.address.
                when {
                    state.connecting -> MarkButton(Mark.Close, "Cancel", onClick = actions.cancelConnect)
                    state.connected -> MarkButton(Mark.Close, "Disconnect", onClick = actions.disconnect)
                    else -> MarkButton(Mark.Device, "Connect") { actions.connect(address) }
                }
                MarkButton(Mark.Wifi, "Wi-Fi settings", onClick = actions.openWifiSettings)
                MarkButton(Mark.Video, "Live preview", onClick = actions.openLivePreview)
                MarkButton(Mark.Device, "Camera settings", onClick = actions.openSettings)
                MarkButton(Mark.Library, "Diagnostics", onClick = actions.openDiagnostics)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Camera videos", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                MarkButton(Mark.Refresh, "Refresh", onClick = actions.refresh)
            }
            if (state.loadingVideos) LinearProgressIndicator(Modifier.fillMaxWidth())
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // "All" is selected only while no category is chosen, and each VideoCategory entry
                // gets one chip.
                FilterChip(category == null, { category = null }, { Text("All") })
                VideoCategory.entries.forEach { FilterChip(category == it, { category = it }, { Text(it.label) }) }
            }
        }
        // The filter is recomputed on each recomposition. Keying rows by id keeps row state
        // attached to the right video when the list changes, and Compose does not allow duplicate
        // keys, so ids must be unique.
        items(state.videos.filter { category == null || it.category == category }, key = { it.id }) { video ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncThumbnail(video.thumbnail, loader, Modifier.size(96.dp, 54.dp))
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    Text(video.name)
                    // Shows, for example, "<timestamp> · <channel label> · 1.2 MB"; the size text
                    // depends on the device locale.
                    Text("${video.timestamp} · ${video.channelLabel} · ${formatSize(video.sizeBytes)}", style = MaterialTheme.typography.bodySmall)
                }
                // Once a video has a download task, its Download button is hidden, which keeps the
                // same video from being queued twice from this row.
                if (video.downloadTaskId == null) MarkButton(Mark.Download, "Download") { actions.download(video.id) }
            }
        }
        item { Text("Downloads and clips", style = MaterialTheme.typography.titleMedium) }
        // Download rows are keyed by id like the video rows, so ids must be unique within
        // state.downloads.
        items(state.downloads, key = { it.id }) { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncThumbnail(item.thumbnail, loader, Modifier.size(96.dp, 54.dp))
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    Text(item.name)
                    // The status name is lowercased and then capitalised, so DOWNLOADING reads
                    // "Downloading", and a speed is added only in that status: for example "… ·
                    // Downloading · 1.0 MB of 4.0 MB · 500 kB/s".
                    Text(
                        "${item.timestamp} · ${item.status.name.lowercase().replaceFirstChar(Char::titlecase)} · " +
                            "${formatSize(item.bytesDone)} of ${formatSize(item.totalBytes)}" +
                            if (item.status == DownloadStatus.DOWNLOADING) " · ${formatSize(item.speedBytesPerSecond)}/s" else "",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    item.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The when covers every DownloadStatus. Active items can be paused, paused or
                // failed items resumed, and completed items played or shared.
                when (item.status) {
                    DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING -> MarkButton(Mark.Pause, "Pause") { actions.pause(item.id) }
                    DownloadStatus.PAUSED, DownloadStatus.FAILED -> MarkButton(Mark.Download, "Resume") { actions.resume(item.id) }
                    DownloadStatus.COMPLETED -> {
                        MarkButton(Mark.Play, "Play") { actions.play(item.id) }
                        MarkButton(Mark.Library, "Share") { actions.share(item.id) }
                    }
                }
                // Delete is offered in every status.
                MarkButton(Mark.Close, "Delete") { actions.delete(item.id) }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(settings: CameraSettingsUiState, actions: UiActions) {
    // While settings load or any key is saving, the refresh, recording and option controls are all
    // disabled, so only one write is in flight at a time.
    val idle = !settings.loading && settings.savingKey == null
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Title("Camera settings", onClose = actions.closeSettings)
            MarkButton(Mark.Refresh, "Refresh", idle, actions.refreshSettings)
            if (settings.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The whole row is the toggle and the Switch has no handler of its own. setRecording
            // receives the new value, and the row is disabled while the recording state is unknown
            // (null).
            Row(
                Modifier.toggleable(settings.recording == true, idle && settings.recording != null, Role.Switch, actions.setRecording),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // savingKey uses the literal "recording" for this toggle, the same way option rows
                // compare savingKey with their item key.
                Text(if (settings.savingKey == "recording") "Recording (saving…)" else "Recording", Modifier.weight(1f))
                Switch(settings.recording == true, null, enabled = settings.recording != null)
            }
            // Status, message and success lines are shown in that order, and absent ones are
            // skipped.
            listOfNotNull(settings.status, settings.message, settings.success).forEach { Text(it) }
        }
        items(settings.items, key = { it.key }) { item ->
            Text(if (settings.savingKey == item.key) "${item.label} (saving…)" else item.label, style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A pending value takes precedence over the confirmed one, so the tapped option
                // shows as selected before the camera confirms it. Chips are enabled only when
                // idle and the item is writable.
                item.options.forEach { option ->
                    FilterChip(
                        (item.pendingValue ?: item.selectedValue) == option.value,
                        { actions.setSetting(item.key, option.value) },
                        { Text(option.label) },
                        enabled = idle && item.writable,
                    )
                }
            }
            // Explains why an item cannot be changed, when a reason is given.
            item.disabledReason?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LivePreviewScreen(app: DashcamApplication, onClose: () -> Unit) {
    // Read once on first composition: requireNotNull throws if there is no session, and later
    // session changes are not seen by this screen.
    val session = remember { requireNotNull(app.session.value) }
    val scope = rememberCoroutineScope()
    // Stays null until the first prepare succeeds, so no channel chips or view appear before then.
    var config by remember { mutableStateOf<LivePreviewConfig?>(null) }
    var note by remember { mutableStateOf<String?>("Starting live preview…") }
    // Each load runs in the composition's scope, so leaving the screen cancels it. A success
    // replaces config and clears the note; a failure keeps the previous config and only sets the
    // note.
    fun load(request: suspend () -> LivePreviewConfig) = scope.launch {
        try {
            config = request()
            note = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen is not reported as a preview
            // error.
            throw e
        } catch (e: Exception) {
            note = EnglishText.error(e.message, "Live preview is unavailable. Reconnect and try again.")
        }
    }
    // Keyed on Unit, this runs once per entry into the composition: it prepares the preview on
    // enter and stops it with the same endpoint and generation on exit.
    DisposableEffect(Unit) {
        load { app.rw4Client.prepareLivePreview(session.endpoint) }
        onDispose { app.stopCameraPreview(session.endpoint, session.generation) }
    }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Title("Live preview", onClose = onClose)
        config?.let { current ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                current.channels.forEach { channel ->
                    FilterChip(channel.id == current.selectedId, { load { app.rw4Client.selectLiveChannel(session.endpoint, channel.id) } }, { Text(channel.label) })
                }
            }
            // Only the selected channel is shown; if selectedId matches no channel, no view is
            // created.
            current.channels.firstOrNull { it.id == current.selectedId }?.let { channel ->
                key(channel.id, channel.url) {
                    AndroidView(
                        { context ->
                            if (channel.format == LiveFormat.MJPEG) ImageView(context).apply {
                                tag = MjpegStream(this, { note = null }, { note = it }).also { stream ->
                                    try {
                                        // start can throw before streaming begins; that failure is
                                        // shown as a note instead of crashing the composition.
                                        stream.start(app.rw4Client.newLiveHttpCall(session.endpoint, channel.url, current.generation), scope)
                                    } catch (e: Exception) {
                                        note = EnglishText.error(e.message, "The live stream is unavailable. Retry live preview.")
                                    }
                                }
                            } else VideoView(context).apply {
                                // Returning true marks the error as handled, so the VideoView does
                                // not handle it further, and the note shows instead.
                                setOnErrorListener { _, _, _ -> note = "The camera's live stream could not be played. Retry live preview."; true }
                                setVideoURI(Uri.parse(channel.url))
                                start()
                            }
                        },
                        Modifier.fillMaxWidth().aspectRatio(16 / 9f),
                        onRelease = { view -> (view.tag as? MjpegStream)?.close(); (view as? VideoView)?.stopPlayback() },
                    )
                }
            }
            // Any messages from the camera's preview config are listed under the view.
            current.messages.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        note?.let { Text(it) }
    }
}

@Composable
fun PlayerScreen(file: File, clips: ClipRepository, onClose: () -> Unit) {
    val context = LocalContext.current
    // Built and prepared once per composition and released on dispose, so each visit to the screen
    // owns exactly one player.
    val player = remember { ExoPlayer.Builder(context).build().apply { setMediaItem(MediaItem.fromUri(Uri.fromFile(file))); prepare() } }
    DisposableEffect(player) { onDispose { player.release() } }
    val clip by clips.state.collectAsState()
    var selection by remember { mutableStateOf<ClipSelection?>(null) }
    // Polls the playback position every 250 ms for as long as the screen is shown. When
    // ClipSelection.at returns null, the fallback text shows and export stays disabled.
    LaunchedEffect(player) {
        while (true) {
            selection = ClipSelection.at(player.currentPosition, player.duration)
            delay(250)
        }
    }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Title(file.name, onClose = onClose)
        AndroidView({ PlayerView(it).apply { this.player = player } }, Modifier.fillMaxWidth().aspectRatio(16 / 9f))
        Text(selection?.label ?: "Clip window unavailable until the video is ready.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Enabled only when a window exists and no export is running. The tap exports the
            // selection current at that moment.
            MarkButton(Mark.Video, "Export clip", selection != null && !clip.isActive) {
                selection?.let { clips.start(file, it.startMs, it.lengthMs) }
            }
            // Cancel shows while an export runs and Dismiss after it ends; in IDLE neither shows.
            if (clip.isActive) MarkButton(Mark.Close, "Cancel", onClick = clips::cancel)
            else if (clip.status != ClipStatus.IDLE) MarkButton(Mark.Close, "Dismiss", onClick = clips::dismiss)
        }
        if (clip.status != ClipStatus.IDLE) {
            // Joins the lowercased status, the progress as a percent and any error with " · ",
            // dropping absent parts: progress 40 with no error adds only "· 40%".
            Text(listOfNotNull("Clip ${clip.status.name.lowercase()}", clip.progress?.let { "$it%" }, clip.error).joinToString(" · "))
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DiagnosticsScreen(diagnostics: ConnectionDiagnostics, share: (File) -> Unit, onClose: () -> Unit) {
    val state by diagnostics.state.collectAsState()
    val scope = rememberCoroutineScope()
    var note by remember { mutableStateOf<String?>(null) }
    // Run and Send report are disabled while a check or upload is in progress; Export logs and
    // Clear logs stay enabled.
    val idle = !state.running && !state.uploading
    LazyColumn(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Title("Connection diagnostics", onClose = onClose)
            Text(state.summary, style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MarkButton(Mark.Refresh, "Run", idle, diagnostics::run)
                MarkButton(Mark.Library, "Export logs") {
                    // The report file is built in the screen's scope and handed to share. Any
                    // exception from either step shows a fixed note.
                    scope.launch { runCatching { share(diagnostics.exportReport()) }.onFailure { note = "Unable to export logs." } }
                }
                // The button appears only when uploading is available. Any exception from
                // sendReport is caught by runCatching.
                if (diagnostics.uploadAvailable) MarkButton(Mark.Library, "Send report", idle) { scope.launch { runCatching { diagnostics.sendReport() } } }
                MarkButton(Mark.Close, "Clear logs") { scope.launch { diagnostics.clearLogs() } }
            }
            // The report ID, the state's message and the local note are shown in that order,
            // skipping absent ones.
            listOfNotNull(state.reportId?.let { "Report ID: $it" }, state.message, note).forEach { Text(it) }
        }
        // Check rows have no key, so they are matched to items by position.
        items(state.checks) { check ->
            Text("${check.status} · ${check.label}", style = MaterialTheme.typography.titleSmall)
            Text(check.detail, style = MaterialTheme.typography.bodySmall)
        }
    }
}

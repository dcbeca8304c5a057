package com.example.dashcam

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import com.example.dashcam.ui.Dashboard
import com.example.dashcam.ui.DiagnosticsScreen
import com.example.dashcam.ui.LivePreviewScreen
import com.example.dashcam.ui.PlayerScreen
import com.example.dashcam.ui.SettingsScreen
import com.example.dashcam.ui.UiActions
import java.io.File

/** The launcher: the dashboard and camera settings, live preview, the player and diagnostics. */
class MainActivity : EnglishActivity() {
    private val model: AppViewModel by viewModels()
    private var pendingDownload: String? = null
    // The download resumes whether or not notifications were allowed.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { pendingDownload?.let(model::resume) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as DashcamApplication
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    val state by model.state.collectAsState()
                    // "" is the dashboard; a File is the player.
                    var screen by remember { mutableStateOf<Any>("") }
                    BackHandler(screen != "" || state.cameraSettings.open) { if (screen != "") screen = "" else model.closeSettings() }
                    val actions = UiActions(
                        connect = model::connect,
                        cancelConnect = model::cancelConnect,
                        disconnect = model::disconnect,
                        openWifiSettings = { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) },
                        refresh = model::refresh,
                        download = ::download,
                        pause = model::pause,
                        resume = model::resume,
                        play = { id -> model.localFile(id)?.let { screen = it } },
                        delete = model::delete,
                        share = { id -> model.localFile(id)?.let(::share) },
                        clearError = model::clearError,
                        openLivePreview = { if (model.canOpenLivePreview()) screen = "live" },
                        openSettings = model::openSettings,
                        closeSettings = model::closeSettings,
                        refreshSettings = model::refreshSettings,
                        setSetting = model::setSetting,
                        setRecording = model::setRecording,
                        openDiagnostics = { screen = "diagnostics" },
                    )
                    when (val current = screen) {
                        is File -> PlayerScreen(current, app.clips) { screen = "" }
                        "live" -> LivePreviewScreen(app) { screen = "" }
                        "diagnostics" -> DiagnosticsScreen(app.connectionDiagnostics, ::share) { screen = "" }
                        else -> if (state.cameraSettings.open) SettingsScreen(state.cameraSettings, actions)
                        else Dashboard(state, actions, app.thumbnails)
                    }
                }
            }
        }
    }

    private fun download(id: String) {
        val task = model.queueDownload(id) ?: return
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingDownload = task
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            model.resume(task)
        }
    }

    private fun share(file: File) {
        val uri = FileProvider.getUriForFile(this, "com.example.dashcam.files", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType(contentResolver.getType(uri))
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, "Share"))
    }
}

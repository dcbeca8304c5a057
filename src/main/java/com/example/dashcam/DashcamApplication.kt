/*
 * Builds the app's shared objects lazily and tracks at most one open camera session in a StateFlow
 * that observers read. recordConnection verifies the route generation through the client, logs the
 * session and publishes it. clearConnection, or the route observer started in onCreate, clears it.
 * The observer also pauses downloads and invalidates the client when the route is lost or its
 * generation no longer matches the session's. stopCameraPreview acts only while the published
 * session still matches the endpoint and generation it was given.
 */
package com.example.dashcam

import android.app.Application
import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import com.example.dashcam.clip.ClipRepository
import com.example.dashcam.clip.ClipServiceOwner
import com.example.dashcam.diagnostics.ConnectionDiagnostics
import com.example.dashcam.diagnostics.DiagnosticsStore
import com.example.dashcam.download.DownloadRepository
import com.example.dashcam.download.DownloadServiceOwner
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.network.NetworkRoute
import com.example.dashcam.network.RouteStatus
import com.example.dashcam.network.Rw4Client
import com.example.dashcam.thumbnails.ThumbnailLoader
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide dependency roots shared by repositories and UI observers. Long-lived observers run in
 * [processScope].
 */
class DashcamApplication : Application(), DownloadServiceOwner, ClipServiceOwner {
    override fun attachBaseContext(base: Context) {
        // The default locale is set before super runs, so any later formatting in the process that
        // uses the default locale gets US conventions.
        Locale.setDefault(Locale.US)
        super.attachBaseContext(base)
    }

    /**
     * SupervisorJob keeps one failed child, such as the route collector, from cancelling the other
     * launches. Main.immediate runs a launch at once when it is started from the main thread.
     */
    private val processScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableSession = MutableStateFlow<Rw4Session?>(null)
    val session: StateFlow<Rw4Session?> = mutableSession.asStateFlow()

    val diagnostics: DiagnosticsStore by lazy { DiagnosticsStore(this) }
    /**
     * The lazy properties chain: the first access to rw4Client builds networkRoute, which builds
     * diagnostics.
     */
    val networkRoute: NetworkRoute by lazy { NetworkRoute(this, diagnostics::record) }
    val rw4Client: Rw4Client by lazy { Rw4Client(networkRoute) }
    override val downloads: DownloadRepository by lazy { DownloadRepository(this, rw4Client, diagnostics::record) }
    override val clips: ClipRepository by lazy { ClipRepository(this) }
    val thumbnails: ThumbnailLoader by lazy { ThumbnailLoader(this, rw4Client, networkRoute) }
    val connectionDiagnostics: ConnectionDiagnostics by lazy {
        ConnectionDiagnostics(
            context = this,
            store = diagnostics,
            route = networkRoute,
            client = rw4Client,
            session = { session.value },
            scope = processScope
        )
    }

    override fun onCreate() {
        super.onCreate()
        diagnostics.record("app", "started")
        EnglishNotificationChannels.refreshExisting(this)
        if (Build.VERSION.SDK_INT >= 33) {
            val localeManager = getSystemService(LocaleManager::class.java)
            // The locale is written only when it differs, so launches that already use en-US don't
            // rewrite it.
            if (localeManager != null && localeManager.applicationLocales.toLanguageTags() != "en-US") {
                localeManager.applicationLocales = LocaleList.forLanguageTags("en-US")
            }
        }
        processScope.launch {
            networkRoute.state.collect { route ->
                diagnostics.record(
                    "wifi",
                    "route_changed",
                    mapOf(
                        "wifiStatus" to route.status.name,
                        "generation" to route.generation,
                        "wifiAvailable" to route.available
                    )
                )
                val connectedSession = mutableSession.value
                // For example, a session opened on generation 3 is torn down when the route emits
                // generation 4, even while its status is not LOST.
                if (connectedSession != null &&
                    (route.status == RouteStatus.LOST ||
                        route.generation != connectedSession.generation)
                ) {
                    // Downloads are paused before the client is invalidated and the session is
                    // cleared.
                    downloads.pauseAll()
                    rw4Client.invalidate()
                    mutableSession.value = null
                }
            }
        }
    }

    @Throws(IOException::class)
    fun recordConnection(endpoint: DeviceEndpoint, info: DeviceInfo): Rw4Session {
        // If this throws, nothing is logged and the current session is left unchanged.
        val generation = rw4Client.requireVerifiedGeneration(endpoint)
        diagnostics.record(
            "camera",
            "session_opened",
            mapOf(
                "host" to endpoint.host,
                "port" to endpoint.port,
                "protocol" to info.protocol.name,
                "generation" to generation,
                "firmware" to info.version,
                "model" to info.product
            )
        )
        return Rw4Session(
            endpoint = endpoint,
            info = info,
            generation = generation
        ).also { connected -> mutableSession.value = connected }
    }

    fun clearConnection() {
        // A close is logged only when a session existed, but the client is invalidated either way.
        if (mutableSession.value != null) {
            diagnostics.record("camera", "session_closed")
        }
        rw4Client.invalidate()
        mutableSession.value = null
    }

    fun stopCameraPreview(endpoint: DeviceEndpoint, generation: Long) {
        processScope.launch {
            val current = session.value
            // After a reconnect or teardown the request is stale and is dropped, so no stop
            // command reaches a different session.
            if (current == null || current.endpoint != endpoint || current.generation != generation) {
                return@launch
            }
            // Best effort: an I/O failure while stopping the preview is ignored.
            try {
                rw4Client.stopLivePreview(endpoint, generation)
            } catch (e: IOException) {
            }
        }
    }

}

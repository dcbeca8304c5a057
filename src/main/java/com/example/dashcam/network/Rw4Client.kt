/*
 * Talks to a dash cam over HTTP. connect either sends one fixed command or, when discovery is on,
 * tries each CameraDiscovery probe until a protocol scheme identifies the camera, and stores the
 * result in verifiedDevice. Every later operation (videos, downloads, thumbnails, live view,
 * settings) first checks that record against the requested endpoint and, when a NetworkRoute is
 * present, against the route's current generation and availability. invalidate bumps
 * connectionRevision under connectionLock, and each BoundTransport carries the revision it was
 * made under, so requests from a replaced connection fail. All HTTP traffic ends in responseText
 * or responseBytes, which tie the OkHttp call to coroutine cancellation and cap the body size.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.CameraSettings
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.LivePreviewConfig
import com.example.dashcam.model.RemoteVideo
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.SocketFactory
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every request goes through route.newCall when a route exists and through calls otherwise.
 * Without a route, the generation checks in checkGeneration and verifiedGeneration do nothing.
 */
class Rw4Client private constructor(
    private val calls: (Request) -> Call,
    private val prepareWifi: suspend () -> Unit,
    private val route: NetworkRoute?,
    private val discoverProtocols: Boolean,
) {
    /**
     * Route-backed client with protocol discovery on: connect probes every CameraDiscovery
     * candidate, and all requests are pinned to the route's generation.
     */
    constructor(route: NetworkRoute) : this(
        { request -> route.newCall(request) },
        { route.acquireWifi() },
        route,
        true,
    )

    /**
     * Client with no route and no Wi-Fi preparation. With discoverProtocols false, connect sends a
     * single command, and protocol() falls back to ALLWINNER_V535 when nothing is verified.
     */
    constructor(callFactory: Call.Factory, discoverProtocols: Boolean = false) : this(
        calls = { request -> callFactory.newCall(request) },
        prepareWifi = {},
        route = null,
        discoverProtocols = discoverProtocols,
    )
    /**
     * Fallback control path used when the verified device has no scheme or its scheme returns
     * null. It calls back into controlGeneration, readControl and writeControl, so every control
     * request is rechecked against the current connection.
     */
    private val controls = Rw4Controls(
        ::controlGeneration,
        ::readControl,
        ::writeControl,
    )
    /**
     * Built from hisiGeneration and hisiExchange, so each request is gated on the verified device
     * still using the HISILICON_HISNET protocol.
     */
    private val hisiControls = HisiControls(::hisiGeneration, ::hisiExchange)
    /**
     * Guards the pair "bump connectionRevision" and "replace verifiedDevice", so no reader can
     * store a device under a revision that invalidate has already retired.
     */
    private val connectionLock = Any()
    /**
     * Monotonic stamp. connect, diagnose and each BoundTransport capture it, and checkRevision
     * rejects work once it has moved on.
     */
    private val connectionRevision = AtomicLong()
    /**
     * Snapshot of one successful connect. scheme and transport stay null on the non-discovery
     * path, and several methods use that null to choose the Rw4Controls fallback.
     */
    private data class VerifiedDevice(
        val endpoint: DeviceEndpoint,
        val generation: Long,
        val info: DeviceInfo,
        val scheme: CameraScheme? = null,
        val transport: BoundTransport? = null,
    )

    /**
     * Read without the lock in most places; it is written only inside
     * synchronized(connectionLock).
     */
    @Volatile private var verifiedDevice: VerifiedDevice? = null

    /**
     * Any previous connection is invalidated before the new attempt, so stale transports fail even
     * if this attempt fails. Success returns the identified DeviceInfo; failure throws an
     * IOException.
     */
    suspend fun connect(endpoint: DeviceEndpoint): DeviceInfo {
        // Runs before invalidate, so if it throws for a bad endpoint, the existing connection is
        // left untouched.
        Rw4Urls.base(endpoint)
        invalidate()
        // Captured right after invalidate. A concurrent connect or invalidate will change it,
        // which makes this attempt abort at its next checkRevision.
        val revision = connectionRevision.get()
        route?.recordDiagnostic("connect_started", mapOf("host" to endpoint.host, "port" to endpoint.port))
        prepareWifi()
        // Read only after prepareWifi returns, so every request below is pinned to the generation
        // current at that point.
        val generation = route?.generation
        return withContext(Dispatchers.IO) {
            if (!discoverProtocols) {
                // Non-discovery path: one command with value 2001, parsed as DeviceInfo. No scheme
                // or transport is stored, so later calls use the Rw4Controls fallback.
                val info = Rw4Parser.deviceInfo(command(endpoint, 2001, generation))
                checkGeneration(generation)
                coroutineContext.ensureActive()
                synchronized(connectionLock) {
                    // Rechecked inside the lock so a concurrent invalidate cannot be overwritten
                    // by this older attempt.
                    checkRevision(revision)
                    verifiedDevice = VerifiedDevice(endpoint, generation ?: 0L, info)
                }
                return@withContext info
            }
            // Mutable holders that probeAndConnect fills as probes fail, so the best error
            // survives the timeout block.
            val lastError = Ref.ObjectRef<IOException>()
            val responseError = Ref.ObjectRef<IOException>()
            // The whole probe sequence gets 25 seconds. On timeout the result is null and the
            // stored errors are reported below. Revision or Wi-Fi changes detected inside the loop
            // throw straight through instead.
            val discovered = withTimeoutOrNull(25_000) {
                probeAndConnect(endpoint, revision, generation, lastError, responseError)
            }
            if (discovered != null) {
                return@withContext discovered
            }
            // Clears state only if no other connect has started since; otherwise the newer attempt
            // owns verifiedDevice.
            synchronized(connectionLock) {
                if (connectionRevision.get() == revision) invalidate()
            }
            // Prefers a protocol-level error (the camera answered but wrongly) over the last
            // transport error, and uses a generic message only if no probe produced an
            // IOException.
            throw responseError.element
                ?: lastError.element
                ?: IOException("No compatible Rexing dash cam answered. Check the camera Wi-Fi connection.")
        }
    }

    /**
     * Tries each probe in order with a fresh BoundTransport and scheme. The first one whose
     * identify() succeeds is stored and activated, and the loop stops there. The method returns
     * null only when every probe failed with an ordinary IOException.
     */
    private suspend fun probeAndConnect(
        endpoint: DeviceEndpoint,
        revision: Long,
        generation: Long?,
        lastError: Ref.ObjectRef<IOException>,
        responseError: Ref.ObjectRef<IOException>
    ): DeviceInfo? {
        for (probe in CameraDiscovery.allProbes(endpoint, route?.gatewayHost())) {
            coroutineContext.ensureActive()
            checkRevision(revision)
            checkGeneration(generation)
            // The transport starts inactive: during identification, get uses the short 3 s
            // timeout, and writes and byte reads are refused.
            val transport = BoundTransport(probe.endpoint, generation ?: 0L, revision)
            val scheme = this.scheme(probe.protocol, probe.endpoint, transport)
            val start = System.nanoTime()
            route?.recordDiagnostic(
                "probe_started",
                mapOf(
                    "host" to probe.endpoint.host,
                    "port" to probe.endpoint.port,
                    "protocol" to probe.protocol.name
                )
            )
            try {
                val info = scheme.identify()
                coroutineContext.ensureActive()
                checkGeneration(generation)
                synchronized(connectionLock) {
                    // Runs before activation, so only the revision, closed flag and route
                    // generation are checked here, not the transport's identity in verifiedDevice.
                    transport.checkCurrent()
                    verifiedDevice = VerifiedDevice(
                        probe.endpoint,
                        generation ?: 0L,
                        info,
                        scheme,
                        transport
                    )
                    // Activated only after verifiedDevice points at this transport, because active
                    // transports require that identity on every checkCurrent.
                    transport.activate()
                }
                route?.recordDiagnostic(
                    "connect_verified",
                    mapOf(
                        "host" to probe.endpoint.host,
                        "port" to probe.endpoint.port,
                        "protocol" to info.protocol.name,
                        "durationMs" to TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
                    )
                )
                return info
            } catch (cancelled: CancellationException) {
                transport.close()
                scheme.close()
                throw cancelled
            } catch (error: IOException) {
                route?.recordDiagnostic(
                    "probe_failed",
                    mapOf(
                        "host" to probe.endpoint.host,
                        "port" to probe.endpoint.port,
                        "protocol" to probe.protocol.name,
                        "durationMs" to TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
                        "errorType" to error.javaClass.simpleName,
                        "message" to error.message
                    )
                )
                transport.close()
                scheme.close()
                // A failed probe ends the whole loop, instead of moving to the next candidate, if
                // the coroutine was cancelled, the revision moved, or the Wi-Fi generation
                // changed.
                coroutineContext.ensureActive()
                checkRevision(revision)
                checkGeneration(generation)
                lastError.element = error
                // Hisi, Scheme and Novatek protocol errors always replace the stored response
                // error. An Rw4ProtocolException is kept only if no response error was recorded
                // yet, so the last of the former kind, or else the first Rw4 one, is reported.
                if (
                    error is HisiProtocolException ||
                        error is SchemeProtocolException ||
                        error is NovatekProtocolException ||
                        (error is Rw4ProtocolException && responseError.element == null)
                ) {
                    responseError.element = error
                }
            }
        }
        return null
    }

    /**
     * Bumping the revision makes every outstanding BoundTransport and in-flight connect fail their
     * next checkRevision. Closing happens outside the lock, and close only sets flags on the
     * transport.
     */
    internal fun invalidate() {
        val previous = synchronized(connectionLock) {
            connectionRevision.incrementAndGet()
            val current = verifiedDevice
            verifiedDevice = null
            current
        }
        previous?.transport?.close()
        previous?.scheme?.close()
    }

    private fun checkRevision(revision: Long) {
        if (connectionRevision.get() != revision) throw IOException("The camera connection changed. Reconnect to continue.")
    }

    /**
     * Reports each probe to observer without changing verifiedDevice or the revision. Its
     * transports are never activated, so the schemes can only identify. Returns null when nothing
     * answered within 20 seconds.
     */
    internal suspend fun diagnose(
        endpoint: DeviceEndpoint,
        observer: (id: String, outcome: String, detail: String) -> Unit,
    ): DeviceInfo? = withContext(Dispatchers.IO) {
        prepareWifi()
        val generation = route?.generation ?: 0L
        val revision = connectionRevision.get()

        // A Tortenia session is reported without re-probing so its native session is left
        // untouched. Any other verified device is probed only with its known protocol.
        val existingDevice = verifiedDevice?.takeIf { it.endpoint == endpoint }
        if (existingDevice?.info?.protocol == CameraProtocol.GP) {
            // Throws if the route generation has moved since that session was verified, so a stale
            // GP session is not reported as passing.
            verifiedGeneration(endpoint)
            observer(
                "Camera protocol",
                "Pass",
                "The active Tortenia session is verified. Diagnostics preserve its native session.",
            )
            return@withContext existingDevice.info
        }
        val probes = existingDevice?.let {
            listOf(CameraDiscovery.Probe(it.endpoint, it.info.protocol))
        } ?: CameraDiscovery.allProbes(endpoint, route?.gatewayHost())
        val device = withTimeoutOrNull(20_000) {
            firstIdentified(probes, revision, generation, observer)
        }
        if (device == null) {
            observer(
                "Camera protocol",
                "Fail",
                "No compatible camera answered. Join the dash cam Wi-Fi, close the old app and check Device address.",
            )
        }
        device
    }

    /**
     * Returns the first probe whose identify() succeeds. Failed probes are reported as Info, not
     * Fail. The finally block closes each transport and scheme, including the one that returns.
     */
    private suspend fun firstIdentified(
        candidates: List<CameraDiscovery.Probe>,
        revision: Long,
        generation: Long,
        observer: (String, String, String) -> Unit,
    ): DeviceInfo? {
        candidates.forEachIndexed { index, probe ->
            coroutineContext.ensureActive()
            checkRevision(revision)
            // With no route, checkGeneration is a no-op whatever it is passed. With a route,
            // generation is non-null here.
            checkGeneration(if (route != null) generation else null)
            val endpoint = probe.endpoint
            val transport = BoundTransport(endpoint, generation, revision)
            // Each probe closes its transport and scheme, whether or not it identifies the camera.
            val scheme = this.scheme(probe.protocol, endpoint, transport)
            try {
                val identification = scheme.identify()
                // A camera that answered after the route or revision changed is not reported as a
                // pass. The IOException from this check escapes the catch below and ends the scan.
                transport.checkCurrent()
                observer(
                    "Camera protocol",
                    "Pass",
                    "${protocolLabel(identification.protocol)} answered at ${endpoint.host}:${endpoint.port}.",
                )
                route?.recordDiagnostic(
                    "diagnostic_identified",
                    mapOf(
                        "host" to endpoint.host,
                        "port" to endpoint.port,
                        "protocol" to identification.protocol.name,
                    ),
                )
                return identification
            } catch (error: CancellationException) {
                throw error
            } catch (error: IOException) {
                // Throws out of the catch when the connection changed, so the remaining probes are
                // skipped instead of running on a replaced network.
                transport.checkCurrent()
                observer(
                    "${protocolLabel(probe.protocol)} probe",
                    "Info",
                    "No matching identity at ${endpoint.host}:${endpoint.port} (${error.javaClass.simpleName}).",
                )
                route?.recordDiagnostic(
                    "diagnostic_probe_failed",
                    mapOf(
                        "host" to endpoint.host,
                        "port" to endpoint.port,
                        "protocol" to probe.protocol.name,
                        "attempt" to index + 1,
                        "errorType" to error.javaClass.simpleName,
                        "message" to error.message,
                    ),
                )
            } finally {
                transport.close()
                scheme.close()
            }
        }
        return null
    }

    /**
     * User-facing name used in diagnostic messages. The three ALLWINNER_* values share one label.
     */
    private fun protocolLabel(protocol: CameraProtocol): String = when (protocol) {
        CameraProtocol.ALLWINNER_V535,
        CameraProtocol.ALLWINNER_LEGACY,
        CameraProtocol.ALLWINNER_V3 -> "Allwinner"
        CameraProtocol.HISILICON_HISNET -> "HiSilicon vehicle"
        CameraProtocol.HISILICON_V200 -> "HiSilicon V200"
        CameraProtocol.HISILICON_HI3510 -> "HiSilicon legacy"
        CameraProtocol.NOVATEK -> "Novatek"
        CameraProtocol.MSTAR -> "MStar"
        CameraProtocol.YIZHI -> "Yizhi"
        CameraProtocol.GP -> "Tortenia"
    }

    /**
     * Picks the scheme implementation for a protocol. The when has no else branch, so a new
     * CameraProtocol value needs a branch here and in protocolLabel.
     */
    private fun scheme(
        protocol: CameraProtocol,
        endpoint: DeviceEndpoint,
        transport: SchemeIo,
    ): CameraScheme = when (protocol) {
        CameraProtocol.ALLWINNER_V535,
        CameraProtocol.ALLWINNER_LEGACY,
        CameraProtocol.ALLWINNER_V3 -> AllwinnerScheme(endpoint, transport)
        CameraProtocol.HISILICON_HISNET -> HisiCarScheme(endpoint, transport)
        CameraProtocol.HISILICON_V200 -> HisiV200Scheme(endpoint, transport)
        CameraProtocol.HISILICON_HI3510 -> HisiLegacyScheme(endpoint, transport)
        CameraProtocol.NOVATEK -> NovatekScheme(endpoint, transport)
        CameraProtocol.MSTAR -> MstarScheme(endpoint, transport)
        CameraProtocol.YIZHI -> YizhiScheme(endpoint, transport)
        CameraProtocol.GP -> GpScheme(endpoint, transport)
    }

    /**
     * Throws when nothing is verified, or when the route generation or availability no longer
     * matches the stored device.
     */
    internal fun connectedEndpoint(): DeviceEndpoint {
        verifiedDevice?.let { device ->
            verifiedGeneration(device.endpoint)
            return device.endpoint
        }
        throw IOException("Connect to the camera first.")
    }

    /**
     * Route-backed clients require a known generation that still equals the route's and a route
     * reporting available. Without a route this accepts anything.
     */
    private fun checkGeneration(generation: Long?) {
        route?.let {
            if (
                generation == null ||
                it.generation != generation ||
                !it.state.value.available
            ) {
                throw IOException("Wi-Fi changed while connecting. Try again.")
            }
        }
    }

    /**
     * Short read: 3 s timeout and a 1 MiB body cap, blank bodies rejected.
     */
    private suspend fun probeText(url: HttpUrl, generation: Long?): String = responseText(
        Request.Builder().url(url).get().build(),
        generation,
        3,
        1_048_576,
    )

    /**
     * A scheme-backed device lists through its scheme. A HISILICON_HISNET device lists through
     * HisiProtocol. Anything else sends command 3015 and parses the raw text, with the parser
     * checking cancellation through the callback.
     */
    suspend fun listVideos(endpoint: DeviceEndpoint): List<RemoteVideo> = withContext(Dispatchers.IO) {
        verifiedDevice?.takeIf { it.endpoint == endpoint }?.scheme?.let {
            verifiedGeneration(endpoint)
            return@withContext it.listVideos()
        }
        if (protocol(endpoint) == CameraProtocol.HISILICON_HISNET) {
            return@withContext HisiProtocol.listVideos(endpoint, hisiGeneration(endpoint), ::hisiExchange)
        }
        // Captured so the non-suspending parser callback can check this coroutine's cancellation.
        val context = coroutineContext
        val generation = verifiedGeneration(endpoint)
        val raw = command(endpoint, 3015, generation)
        Rw4Parser.videos(raw) { context.ensureActive() }
    }

    /**
     * Returns a download call bound to the verified camera route generation, optionally
     * resuming at [offset] bytes.
     */
    fun newDownloadCall(endpoint: DeviceEndpoint, path: String, offset: Long = 0L): Call {
        // Example: offset 1000 yields "Range: bytes=1000-", and offset 0 sends no Range header.
        // Negative values are rejected before any state is read.
        if (offset < 0L) throw IOException("Invalid download resume position.")
        // Called only for its check: with discovery on, a download needs a verified device at this
        // endpoint.
        if (discoverProtocols) protocol(endpoint)
        val generation = verifiedGeneration(endpoint)
        val adapter = verifiedDevice?.takeIf { it.endpoint == endpoint }?.scheme
        // A scheme may build the whole call itself. Otherwise it may supply just the URL, and the
        // generic path below adds headers and validation.
        adapter?.newDownloadCall(path, offset)?.let { return it }
        val url = adapter?.downloadUrl(path)
            ?: Rw4Urls.download(endpoint, path)
        validateMediaUrl(endpoint, url)
        // Identity encoding keeps OkHttp from asking for gzip, so byte counts and resume offsets
        // refer to the raw file.
        val builder = Request.Builder().url(url).header("Accept-Encoding", "identity")
        if (offset > 0L) builder.header("Range", "bytes=$offset-")
        val request = builder.get().build()
        return route?.newCall(request, generation) ?: calls(request)
    }

    /**
     * Only plain http on exactly the verified host and port, with no user info and no fragment, is
     * accepted. For example, the same host on another port is rejected.
     */
    private fun validateMediaUrl(endpoint: DeviceEndpoint, url: HttpUrl) {
        if (
            url.scheme != "http" ||
            url.host != endpoint.host ||
            url.port != endpoint.port ||
            url.username.isNotEmpty() ||
            url.password.isNotEmpty() ||
            url.fragment != null
        ) {
            throw SchemeProtocolException("The media address is outside the verified camera service.")
        }
    }

    /**
     * Returns a JPEG thumbnail call bound to the verified camera route generation.
     */
    fun newThumbnailCall(endpoint: DeviceEndpoint, path: String, expectedGeneration: Long): Call {
        if (discoverProtocols) protocol(endpoint)
        // Without a route verifiedGeneration returns null, so the caller's value is used and the
        // comparison below always passes.
        val generation = verifiedGeneration(endpoint) ?: expectedGeneration
        if (generation != expectedGeneration) throw IOException("The camera connection changed.")
        val adapter = verifiedDevice?.takeIf { it.endpoint == endpoint }?.scheme
        adapter?.newThumbnailCall(path)?.let { return it }
        val url = adapter?.thumbnailUrl(path)
            ?: Rw4Urls.download(endpoint, path)
        validateMediaUrl(endpoint, url)
        val request = Request.Builder()
            .url(url)
            .header("Accept", "image/jpeg")
            .header("Accept-Encoding", "identity")
            .get()
            .build()
        return route?.newCall(request, generation) ?: calls(request)
    }

    /**
     * The live URL comes from the camera, so it is parsed and limited to http on the verified
     * host, at port 8080, port 8192 or the endpoint's own port.
     */
    fun newLiveHttpCall(endpoint: DeviceEndpoint, url: String, generation: Long): Call {
        if (controlGeneration(endpoint) != generation) throw IOException("The live connection changed.")
        val parsed = url.toHttpUrl()
        if (
            parsed.scheme != "http" ||
                parsed.host != endpoint.host ||
                parsed.port !in setOf(8080, 8192, endpoint.port) ||
                parsed.username.isNotEmpty() ||
                parsed.password.isNotEmpty() ||
                parsed.fragment != null
        ) {
            throw SchemeProtocolException("The camera returned an unsupported live stream address.")
        }
        val request = Request.Builder().url(parsed).header("Accept-Encoding", "identity").get().build()
        return route?.newCall(request, generation) ?: calls(request)
    }

    /**
     * Route-backed clients only: without a route verifiedGeneration returns null, and this always
     * throws.
     */
    internal fun requireVerifiedGeneration(endpoint: DeviceEndpoint): Long =
        verifiedGeneration(endpoint) ?: throw IOException("The camera connection has not been verified.")

    /**
     * Also enforces the generation check. When nothing is verified, the ALLWINNER_V535 default
     * applies only to a route-less client with discovery off; every other client throws.
     */
    private fun protocol(endpoint: DeviceEndpoint): CameraProtocol {
        verifiedGeneration(endpoint)
        return verifiedDevice?.takeIf { it.endpoint == endpoint }?.info?.protocol
            ?: if (route != null || discoverProtocols) {
                throw IOException("Connect to the camera first.")
            } else {
                CameraProtocol.ALLWINNER_V535
            }
    }

    /**
     * The same pattern repeats through setRecording: protocol() gates the call, then the verified
     * scheme answers, and a null from it falls back to Rw4Controls.
     */
    fun defaultLivePreview(endpoint: DeviceEndpoint): LivePreviewConfig {
        protocol(endpoint)
        return verifiedDevice?.scheme?.defaultLivePreview()
            ?: controls.defaultLivePreview(endpoint)
    }

    suspend fun prepareLivePreview(endpoint: DeviceEndpoint): LivePreviewConfig {
        protocol(endpoint)
        return verifiedDevice?.scheme?.prepareLivePreview()
            ?: controls.prepareLivePreview(endpoint)
    }

    suspend fun selectLiveChannel(endpoint: DeviceEndpoint, channelId: String): LivePreviewConfig {
        protocol(endpoint)
        return verifiedDevice?.scheme?.selectLiveChannel(channelId)
            ?: controls.selectLiveChannel(endpoint, channelId)
    }

    suspend fun readSettings(endpoint: DeviceEndpoint): CameraSettings {
        protocol(endpoint)
        return verifiedDevice?.scheme?.readSettings()
            ?: controls.readSettings(endpoint)
    }

    suspend fun updateSetting(
        endpoint: DeviceEndpoint,
        command: Int,
        index: Int,
    ): CameraSettings {
        protocol(endpoint)
        return verifiedDevice?.scheme?.updateSetting(command, index)
            ?: controls.updateSetting(endpoint, command, index)
    }

    suspend fun setRecording(
        endpoint: DeviceEndpoint,
        recording: Boolean,
    ): CameraSettings {
        protocol(endpoint)
        return verifiedDevice?.scheme?.setRecording(recording)
            ?: controls.setRecording(endpoint, recording)
    }

    fun liveSocketFactory(endpoint: DeviceEndpoint, generation: Long): SocketFactory {
        if (controlGeneration(endpoint) != generation) {
            throw IOException("The live view connection is no longer current. Reconnect to the camera.")
        }
        // Port choice: the scheme's rtspPort if it has one, otherwise 554 for HISILICON_HISNET and
        // 8554 for every other protocol.
        val port = verifiedDevice?.scheme?.rtspPort
            ?: if (protocol(endpoint) == CameraProtocol.HISILICON_HISNET) 554 else 8554
        // Live sockets need a route; a route-less client always fails here.
        return route?.socketFactory(generation, Rw4Urls.base(endpoint).host, port)
            ?: throw IOException("Live view requires a verified Wi-Fi network.")
    }

    /**
     * Gate for live view and controls. It returns the route generation, or 0 without a route. A
     * device verified without a scheme passes only if it uses HISILICON_HISNET, its version starts
     * with "v535", or its product is "RW4", all compared ignoring case.
     */
    private fun controlGeneration(endpoint: DeviceEndpoint): Long {
        val generation = verifiedGeneration(endpoint) ?: 0L
        val device = verifiedDevice
        if (device == null || device.endpoint != endpoint) throw IOException("Connect to the camera first.")
        if (
            device.scheme == null &&
            device.info.protocol != CameraProtocol.HISILICON_HISNET &&
            !device.info.version.startsWith("v535", ignoreCase = true) &&
            !device.info.product.equals("RW4", ignoreCase = true)
        ) {
            throw IOException("Live view and camera controls are not verified for this firmware.")
        }
        return generation
    }

    /**
     * Returns null without a route and skips all checks then. With a route, the stored device must
     * match this endpoint and the route's current generation, and the route must be available.
     */
    private fun verifiedGeneration(endpoint: DeviceEndpoint): Long? {
        val currentRoute = route ?: return null
        val verified = verifiedDevice
        if (
            verified == null ||
            verified.endpoint != endpoint ||
            verified.generation != currentRoute.generation ||
            !currentRoute.state.value.available
        ) {
            throw IOException("Reconnect to the camera before loading or downloading videos.")
        }
        return verified.generation
    }

    /**
     * Transport bound to one verified endpoint, route generation and connection revision.
     */
    private inner class BoundTransport(
        private val endpoint: DeviceEndpoint,
        override val generation: Long,
        private val revision: Long,
    ) : SchemeIo {
        /**
         * Set once the transport is stored in verifiedDevice. Turns on the longer timeout, writes
         * and byte reads, and the identity check in checkCurrent.
         */
        @Volatile private var active = false
        /**
         * Only a flag. Requests already running are not cancelled, but their checkCurrent after
         * the response throws.
         */
        @Volatile private var closed = false

        fun activate() { active = true }
        fun close() { closed = true }

        /**
         * Called before and after every request, so a response that arrives after the network or
         * connection changed is discarded, not returned.
         */
        override fun checkCurrent() {
            checkRevision(revision)
            val currentRoute = route
            if (
                closed ||
                (currentRoute != null &&
                    (currentRoute.generation != generation || !currentRoute.state.value.available))
            ) {
                throw IOException("The camera connection changed. Reconnect to continue.")
            }
            if (!active) return
            // Reference comparison: once a later connect stores a different transport, this one
            // fails even though its own flags are still clear.
            if (verifiedDevice?.transport !== this) {
                throw IOException("The camera connection changed. Reconnect to continue.")
            }
        }

        private fun validate(url: HttpUrl) {
            checkCurrent()
            if (
                url.scheme != "http" ||
                url.host != endpoint.host ||
                url.port != endpoint.port ||
                url.username.isNotEmpty() ||
                url.password.isNotEmpty() ||
                url.fragment != null
            ) {
                throw SchemeProtocolException("The camera command left its verified local endpoint.")
            }
        }

        override suspend fun get(url: HttpUrl, allowEmpty: Boolean): String {
            validate(url)
            val request = Request.Builder().url(url).get().build()
            // Probes get 3 s so a silent candidate does not eat the 25 s discovery budget. Active
            // sessions get 8 s. The cap is 4 MiB (4 × 1024 × 1024).
            val timeout = if (active) 8L else 3L
            return responseText(
                request,
                generation,
                timeout,
                4_194_304,
                allowEmptyBody = allowEmpty,
            ).also { checkCurrent() }
        }

        override suspend fun writeGet(url: HttpUrl): String {
            validate(url)
            // Inactive transports belong to probes or diagnostics, so identification can never
            // change camera state.
            if (!active) throw IOException("Connect to the camera before changing settings.")
            val request = Request.Builder().url(url).get().build()
            return responseText(
                request,
                generation,
                8L,
                4_194_304,
                allowEmptyBody = true,
            ).also { checkCurrent() }
        }

        override suspend fun post(url: HttpUrl, body: String, contentType: String): String {
            validate(url)
            if (!active) throw IOException("Connect to the camera before changing settings.")
            val request = Request.Builder()
                .url(url)
                .post(body.toRequestBody(contentType.toMediaType()))
                .build()
            return responseText(
                request,
                generation,
                8L,
                4_194_304,
                allowEmptyBody = true,
            ).also { checkCurrent() }
        }

        override suspend fun bytes(url: HttpUrl, maxBytes: Long): ByteArray {
            validate(url)
            // Requires an active transport and a limit from 1 byte to 64 MiB. Zero, negative or
            // larger limits are rejected before any request.
            if (!active || maxBytes !in 1..64L * 1024L * 1024L) {
                throw IOException("Connect to the camera before reading files.")
            }
            val request = Request.Builder().url(url).get().build()
            return responseBytes(request, generation, maxBytes).also { checkCurrent() }
        }

        /**
         * Uses the route's app cache, or else the JVM temp directory, or else ".". The directory
         * is created on each access, and the mkdirs result is not checked.
         */
        override val cacheDirectory: File
            get() {
                val context = route?.appContext
                val base = context?.cacheDir ?: File(System.getProperty("java.io.tmpdir") ?: ".")
                return File(base, "camera-schemes").apply { mkdirs() }
            }

        override fun openAsset(path: String): InputStream =
            route?.appContext?.assets?.open(path)
                ?: throw IOException("The camera SDK is unavailable in this runtime.")

        override fun socketFactory(port: Int): SocketFactory {
            checkCurrent()
            // Only the fixed scheme control port may be opened on the bound route.
            if (port != 8081) {
                throw IOException("This camera socket port is not supported.")
            }
            return route?.socketFactory(generation, endpoint.host, port)
                ?: throw IOException("This camera requires a Wi-Fi network socket.")
        }
    }

    /**
     * Long request for the non-discovery path: 35 s timeout, 32 MiB cap, JSON requested, blank
     * body rejected.
     */
    private suspend fun command(endpoint: DeviceEndpoint, value: Int, generation: Long?): String =
        responseText(
            request = Request.Builder().url(Rw4Urls.command(endpoint, value)).header("Accept", "application/json").get().build(),
            generation = generation,
            timeoutSeconds = 35,
            maxBytes = 32L * 1024 * 1024,
            allowEmptyBody = false,
        )

    suspend fun stopLivePreview(endpoint: DeviceEndpoint, expectedGeneration: Long? = null) {
        protocol(endpoint)
        // A stop meant for an older live session is ignored silently rather than stopping the
        // current one.
        if (expectedGeneration != null && controlGeneration(endpoint) != expectedGeneration) return
        verifiedDevice?.scheme?.stopLivePreview()
    }

    /**
     * Rw4Controls read path: the generation is rechecked first, with a 5 s timeout and a 1 MiB
     * cap.
     */
    private suspend fun readControl(endpoint: DeviceEndpoint, value: Int, generation: Long): String {
        if (controlGeneration(endpoint) != generation) throw IOException("The camera connection changed. Reconnect to continue.")
        return responseText(
            Request.Builder().url(Rw4Urls.command(endpoint, value)).header("Accept", "application/json").get().build(),
            generation,
            5,
            1_048_576,
            allowEmptyBody = false,
        )
    }

    private suspend fun writeControl(
        endpoint: DeviceEndpoint,
        value: Int,
        parameter: Int,
        generation: Long,
    ): String {
        // Only listed setting codes and the values 1100 and 3028 may be written; every other value
        // is refused before any request.
        if (value !in Rw4ControlParser.settingNames && value != 1100 && value != 3028) {
            throw IOException("This camera action is not supported by this app.")
        }
        if (controlGeneration(endpoint) != generation) throw IOException("The camera connection changed. Reconnect to continue.")
        return responseText(
            Request.Builder()
                .url(Rw4Urls.setting(endpoint, value, parameter))
                .header("Accept", "application/json")
                .post(ByteArray(0).toRequestBody())
                .build(),
            generation,
            5,
            1_048_576,
            allowEmptyBody = false,
        )
    }

    /**
     * Also confirms the device still uses HISILICON_HISNET, so a reconnect to another protocol
     * stops queued hisi requests.
     */
    private fun hisiGeneration(endpoint: DeviceEndpoint): Long {
        if (protocol(endpoint) != CameraProtocol.HISILICON_HISNET) {
            throw IOException("The camera protocol changed. Reconnect to continue.")
        }
        return controlGeneration(endpoint)
    }

    /**
     * Checks the generation and that the URL keeps the verified endpoint's scheme, host and port,
     * then rechecks the generation after the response.
     */
    private suspend fun hisiExchange(url: HttpUrl, generation: Long): String {
        val device = verifiedDevice ?: throw IOException("Connect to the camera first.")
        if (
            hisiGeneration(device.endpoint) != generation ||
            Rw4Urls.base(device.endpoint).host != url.host ||
            Rw4Urls.base(device.endpoint).port != url.port ||
            Rw4Urls.base(device.endpoint).scheme != url.scheme
        ) {
            throw IOException("The camera connection changed. Reconnect to continue.")
        }
        val trustedWrites = setOf(
            "setcommparam.cgi",
            "setcamparam.cgi",
            "workmodecmd.cgi",
            "voswitch.cgi",
        )
        // Matches on the last path segment. For example ".../setcamparam.cgi" counts as a write,
        // so an empty reply is accepted. Reads still require a non-blank body.
        val write = url.encodedPath.substringAfterLast('/') in trustedWrites
        return responseText(
            request = Request.Builder().url(url).get().build(),
            generation = generation,
            timeoutSeconds = 5,
            maxBytes = 4L * 1024 * 1024,
            allowEmptyBody = write,
        ).also {
            if (hisiGeneration(device.endpoint) != generation) {
                throw IOException("The camera connection changed. Reconnect to continue.")
            }
        }
    }

    /**
     * Byte counterpart of responseText with a fixed 30 s timeout. Errors here are not rechecked
     * against cancellation.
     */
    private suspend fun responseBytes(
        request: Request,
        generation: Long?,
        maxBytes: Long,
    ): ByteArray = coroutineScope {
        // Route-backed clients pin the call to the generation; otherwise the constructor's call
        // factory is used.
        val call = route?.newCall(request, generation) ?: calls(request)
        call.timeout().timeout(30, TimeUnit.SECONDS)
        // Same cancellation watcher as responseText.
        val cancellation = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                call.cancel()
            }
        }
        try {
            call.awaitResponse().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("Camera request failed (HTTP ${response.code}).")
                }
                val body = response.body
                    ?: throw SchemeProtocolException("The camera returned no data.")
                // A declared length over the cap fails at once. An unknown length is reported as
                // -1 and goes on to the buffered check.
                if (body.contentLength() > maxBytes) {
                    throw SchemeProtocolException("The camera response is too large.")
                }
                val source = body.source()
                // Buffers at most maxBytes + 1 bytes. If more than maxBytes arrived, the body is
                // too large; otherwise the stream has ended, so the final read is bounded.
                // Example: maxBytes 100 and a 150-byte body give 101 buffered bytes, which is
                // rejected.
                source.request(maxBytes + 1)
                if (source.buffer.size > maxBytes) {
                    throw SchemeProtocolException("The camera response is too large.")
                }
                source.readByteArray()
            }
        } finally {
            // Required: coroutineScope waits for its children, and the watcher would otherwise
            // wait in awaitCancellation forever.
            cancellation.cancel()
        }
    }

    /**
     * Each request runs in its own scope so cancelling the caller cancels the OkHttp call.
     * Responses must be 2xx, fit within maxBytes and, unless allowEmptyBody is set, be non-blank.
     */
    private suspend fun responseText(
        request: Request,
        generation: Long?,
        timeoutSeconds: Long,
        maxBytes: Long,
        allowEmptyBody: Boolean = false,
    ): String = coroutineScope {
        val call = route?.newCall(request, generation) ?: calls(request)
        // Per-call timeout covering the whole exchange, set before the call starts.
        call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
        // Started undispatched so the call is cancelled together with this scope.
        val cancellation = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                call.cancel()
            }
        }
        try {
            call.awaitResponse().use { response ->
                if (!response.isSuccessful) throw IOException("Camera request failed (HTTP ${response.code}).")
                val body = response.body ?: throw Rw4ProtocolException("The camera returned no data. Try again.")
                if (body.contentLength() > maxBytes) {
                    throw Rw4ProtocolException("The camera response exceeds this version's size limit.")
                }
                val source = body.source()
                // Same bounded read as responseBytes: if no more than maxBytes bytes are buffered,
                // the stream has ended, so body.string() cannot read past the cap.
                source.request(maxBytes + 1)
                if (source.buffer.size > maxBytes) {
                    throw Rw4ProtocolException("The camera response exceeds this version's size limit.")
                }
                // Blank bodies count as failures unless the caller allows them.
                body.string().takeIf { allowEmptyBody || it.isNotBlank() }
                    ?: throw Rw4ProtocolException("The camera returned an empty response. Try again.")
            }
        } catch (error: IOException) {
            // Cancelling the call makes OkHttp throw an IOException. If this coroutine was
            // cancelled, that error is replaced by the cancellation, so it is not reported as a
            // camera failure.
            coroutineContext.ensureActive()
            throw error
        } finally {
            cancellation.cancel()
        }
    }
}

package com.example.dashcam.network

import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

/**
 * Tries each probe in order and returns the first device that identifies, or null when all fail.
 * lastError holds the latest IOException.
 */
internal suspend fun Rw4Client.probeAndConnect(
    endpoint: DeviceEndpoint,
    revision: Long,
    generation: Long?,
    lastError: Ref.ObjectRef<IOException>,
    responseError: Ref.ObjectRef<IOException>
): DeviceInfo? {
    for (probe in CameraDiscovery.allProbes(endpoint, route?.gatewayHost())) {
        // Re-checked before every probe so cancellation or a stale revision or generation stops
        // before another transport opens.
        coroutineContext.ensureActive()
        checkRevision(revision)
        checkGeneration(generation)
        // A null generation maps to 0L here and in VerifiedDevice, so both agree.
        val transportToClose = BoundTransport(probe.endpoint, generation ?: 0L, revision)
        val protocolToClose = scheme(probe.protocol, probe.endpoint, transportToClose)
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
            val info = protocolToClose.identify()
            coroutineContext.ensureActive()
            checkGeneration(generation)
            // checkCurrent and publishing verifiedDevice happen under one lock, so a transport is
            // activated only while still current.
            synchronized(connectionLock) {
                transportToClose.checkCurrent()
                verifiedDevice = Rw4Client.VerifiedDevice(
                    probe.endpoint,
                    generation ?: 0L,
                    info,
                    protocolToClose,
                    transportToClose
                )
                transportToClose.activate()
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
            transportToClose.close()
            protocolToClose.close()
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
            // Closed before the re-checks, so a probe overtaken by a newer revision still releases
            // its transport.
            transportToClose.close()
            protocolToClose.close()
            coroutineContext.ensureActive()
            checkRevision(revision)
            checkGeneration(generation)
            lastError.element = error
            // Hisi, scheme and Novatek errors always replace responseError; an
            // Rw4ProtocolException only fills it when empty.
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

package com.example.dashcam.network

import com.example.dashcam.model.DeviceInfo
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun Rw4Client.firstIdentifiedFound(
    candidates: List<CameraDiscovery.Probe>,
    revision: Long,
    generation: Long,
    observer: (String, String, String) -> Unit,
): DeviceInfo? {
    // Probes run one at a time in list order. The first identification wins, and later candidates
    // are never tried.
    candidates.forEachIndexed { index, probe ->
        coroutineContext.ensureActive()
        checkRevision(revision)
        checkGeneration(if (route != null) generation else null)
        val endpoint = probe.endpoint
        val transport = BoundTransport(endpoint, generation, revision)
        // Each probe closes its transport and scheme, whether or not it identifies the camera.
        val scheme = this.scheme(probe.protocol, endpoint, transport)
        try {
            val identification = scheme.identify()
            // The transport is checked again after identify and before the result is reported or
            // returned.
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
            transport.checkCurrent()
            observer(
                "${protocolLabel(probe.protocol)} probe",
                "Info",
                "No matching identity at ${endpoint.host}:${endpoint.port} (${error.javaClass.simpleName}).",
            )
            // attempt is 1-based, so the first candidate reports 1.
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
    // Reached for an empty list or when every probe failed with IOException.
    return null
}

/*
 * Runs a dash cam connection diagnostic, publishes each check through a state flow, and exports or
 * uploads a report built from the diagnostics store. run starts one background job that acquires
 * Wi-Fi, reads a network snapshot, probes the camera through the client, and computes a summary in
 * its finally block; every check is also recorded in the store. sendReport and clearLogs hold a
 * shared mutex, sendReport refuses while a run is active, and run refuses while an upload is
 * flagged. A pending report copy survives a failed upload so the next send reuses it, and each new
 * run deletes it.
 */
package com.example.dashcam.diagnostics

import android.content.Context
import android.util.AtomicFile
import com.example.dashcam.EnglishText
import com.example.dashcam.Rw4Session
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.network.NetworkRoute
import com.example.dashcam.network.Rw4Client
import com.example.dashcam.network.Rw4Urls
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The session provider is called twice during a run to detect whether the session was replaced.
 * When uploadAvailable is false, every sendReport call throws before touching state.
 */
class ConnectionDiagnostics internal constructor(
    context: Context,
    private val store: DiagnosticsStore,
    private val route: NetworkRoute,
    private val client: Rw4Client,
    private val session: () -> Rw4Session?,
    private val scope: CoroutineScope,
    private val uploader: DiagnosticReportUploader = DiagnosticReportUploader(),
    val uploadAvailable: Boolean = true
) {
    /**
     * The "diagnostics" preferences persist the last report ID and receipt time; the "rw4"
     * preferences are only read for a saved camera address.
     */
    private val preferences = context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
    private val cameraPreferences = context.getSharedPreferences("rw4", Context.MODE_PRIVATE)
    /**
     * Seeding reportId from preferences keeps the last uploaded report ID visible after the object
     * is recreated.
     */
    private val _state = MutableStateFlow(
        DiagnosticsState(reportId = preferences.getString("last_report_id", null))
    )
    val state: StateFlow<DiagnosticsState> = _state.asStateFlow()
    /**
     * Kept only so run can reject a second start while this job is active.
     */
    private var job: Job? = null
    private val uploadMutex = Mutex()
    /**
     * Copy of the last generated report that is kept until an upload succeeds; AtomicFile keeps a
     * failed write from leaving a partial file behind.
     */
    private val pendingReport = AtomicFile(File(context.filesDir, "diagnostics-pending/report.json"))

    fun run() {
        if (job?.isActive == true || state.value.uploading) return
        // State is reset before launching so observers see running at once and no checks from the
        // previous run remain.
        _state.update {
            it.copy(
                running = true,
                checks = emptyList(),
                summary = "Checking connection…",
                message = null
            )
        }
        job = scope.launch(Dispatchers.IO) {
            try {
                // Dropping the pending copy makes the next sendReport build a fresh report that
                // reflects this run.
                pendingReport.delete()
                store.record("diagnostics", "run_started")
                val observedSession = session()
                // With no live session, the address saved in preferences is probed, or a default
                // endpoint if none parses.
                val endpoint = observedSession?.endpoint ?: savedEndpoint()
                try {
                    // Waits up to 5000 ms; on IOException a Fail check is added and the job
                    // returns, but finally still sets the summary and clears running.
                    route.acquireWifi(5_000L)
                } catch (_: IOException) {
                    check(
                        "Camera Wi-Fi",
                        "Fail",
                        "No Wi-Fi network is available. Join your Rexing dash cam's Wi-Fi in system settings."
                    )
                    return@launch
                }
                val snapshot = route.diagnosticSnapshot()
                store.record("diagnostics", "network_snapshot", snapshot)
                check(
                    "Camera Wi-Fi",
                    "Pass",
                    "A Wi-Fi network is available. Internet access is not required for the camera."
                )
                // Only a Boolean true counts; a missing key or any other value is treated as not
                // bound.
                val routeBound = snapshot["routeBound"] == true
                check(
                    "Camera routing",
                    if (routeBound) "Pass" else "Fail",
                    if (routeBound) {
                        "Camera requests use the selected Wi-Fi, independently of mobile data."
                    } else {
                        "Camera Wi-Fi routing is unavailable. Reconnect and retry."
                    }
                )
                // A missing internet connection is reported as Info, so it never makes the summary
                // say the connection needs attention.
                val internetValidated = snapshot["internetValidated"] == true
                check(
                    "Report upload connection",
                    if (internetValidated) "Pass" else "Info",
                    if (internetValidated) {
                        "The phone has an internet connection for sending a report."
                    } else {
                        "Export works offline. Sending a report needs mobile data or an internet connection."
                    }
                )
                check("Device address", "Info", "Checking ${endpoint.host}:${endpoint.port} and the known camera services.")
                // check is passed as a callback, so the client's own checks land in the same list;
                // a null result skips the identity record and the recording-safety check.
                val info = client.diagnose(endpoint, ::check)
                if (info != null) {
                    store.record(
                        "diagnostics",
                        "camera_identified",
                        mapOf(
                            "protocol" to info.protocol.name,
                            "firmware" to info.version,
                            "model" to info.product
                        )
                    )
                    check(
                        "Recording safety",
                        "Pass",
                        "Only device identity was read. Diagnostics did not change recording, camera settings or saved videos."
                    )
                }
                // Equality after the probe shows the session seen at the start was not replaced
                // during the run.
                if (observedSession != null && session() == observedSession) {
                    check("Current session", "Pass", "The existing camera session was preserved.")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                store.record(
                    "diagnostics",
                    "run_failed",
                    mapOf("errorType" to e.javaClass.simpleName, "message" to e.message)
                )
                check(
                    "Connection check",
                    "Fail",
                    EnglishText.error(
                        e.message,
                        "The camera connection changed. Reconnect and run diagnostics again."
                    )
                )
            } finally {
                // Any Fail gives "Connection needs attention"; otherwise a passing "Camera
                // protocol" check gives "Camera connection verified". For example, Wi-Fi Pass with
                // routing Fail yields the first.
                val checks = state.value.checks
                val summary = when {
                    checks.count { it.status == "Fail" } > 0 -> "Connection needs attention"
                    checks.any { it.label == "Camera protocol" && it.status == "Pass" } -> "Camera connection verified"
                    else -> "Checks complete"
                }
                store.record("diagnostics", "run_finished", mapOf("result" to summary))
                _state.update { it.copy(running = false, summary = summary) }
            }
        }
    }

    private fun check(label: String, status: String, detail: String) {
        // Details go through EnglishText.error with a generic fallback, and the same text is both
        // shown and recorded.
        val safeDetail = EnglishText.error(
            detail,
            "Check the camera connection and retry."
        )
        _state.update { current ->
            val checks = if (current.checks.size >= MAX_CHECKS) {
                current.checks.filterNot { it.status == "Info" }.takeLast(MAX_CHECKS - 12)
            } else current.checks
            current.copy(checks = checks + DiagnosticCheck(label, status, safeDetail))
        }
        store.record(
            "diagnostics",
            "check",
            mapOf("stage" to label, "status" to status, "message" to safeDetail)
        )
    }

    private fun savedEndpoint(): DeviceEndpoint {
        // Expects exactly "host:port"; no saved value, more or fewer than one colon, a non-integer
        // port, or an exception from Rw4Urls.base all give a default DeviceEndpoint.
        val address = cameraPreferences.getString("address", null) ?: return DeviceEndpoint()
        return try {
            val parts = address.split(':')
            if (parts.size != 2) return DeviceEndpoint()
            // Rw4Urls.base is called only for validation; its result is discarded and any
            // exception falls back to the default.
            DeviceEndpoint(parts[0], parts[1].toInt()).also(Rw4Urls::base)
        } catch (_: Exception) {
            DeviceEndpoint()
        }
    }

    // Adds the active session's endpoint, protocol and firmware to the network snapshot.
    private fun snapshot(): Map<String, Any?> {
        val active = session()
        // Keys on the right replace same-named keys from the route snapshot; with no session the
        // session fields are null, and "result" carries the current summary text.
        return route.diagnosticSnapshot() + mapOf(
            "host" to active?.endpoint?.host,
            "port" to active?.endpoint?.port,
            "protocol" to active?.info?.protocol?.name,
            "firmware" to active?.info?.version,
            "result" to state.value.summary
        )
    }

    suspend fun exportReport(): File = withContext(Dispatchers.IO) {
        // Export creates a new report from the store each time and does not read or change the
        // pending upload copy.
        store.record("diagnostics", "export_requested")
        store.createReport(snapshot())
    }

    /**
     * Uploads the current diagnostics report and returns the report ID.
     */
    @Throws(IOException::class)
    suspend fun sendReport(): String = uploadMutex.withLock {
        if (!uploadAvailable) {
            throw IOException("The report service is not available yet. Export logs to share them.")
        }
        // An upload during a run would capture an unfinished check list, so it is refused.
        if (state.value.running) throw IOException("Wait for diagnostics to finish before sending the report.")
        // Setting uploading makes run return early until finally clears it.
        _state.update { it.copy(uploading = true, message = null) }
        try {
            store.record("diagnostics", "upload_requested")
            val exported = withContext(Dispatchers.IO) {
                // A report kept from an earlier unsent attempt is reused.
                val reusable = try {
                    // Opening and closing the file is only an existence test;
                    // FileNotFoundException means no earlier report is waiting.
                    pendingReport.openRead().close()
                    true
                } catch (_: FileNotFoundException) {
                    false
                }
                if (!reusable) {
                    // The store's report is copied into the atomic file; on any write error
                    // failWrite discards the partial output and the error propagates.
                    val source = store.createReport(snapshot())
                    pendingReport.baseFile.parentFile?.mkdirs()
                    val output = pendingReport.startWrite()
                    try {
                        output.write(source.readBytes())
                        pendingReport.finishWrite(output)
                    } catch (error: Exception) {
                        pendingReport.failWrite(output)
                        throw error
                    }
                }
                pendingReport.baseFile
            }
            // If the upload throws, the pending copy stays in place so the next attempt resends
            // the same report.
            val receipt = uploader.upload(exported)
            // apply writes asynchronously; the state update below does not wait for it.
            preferences.edit()
                .putString("last_report_id", receipt.reportId)
                .putString("last_received_at", receipt.receivedAt)
                .apply()
            store.record("diagnostics", "upload_received", mapOf("result" to "Received"))
            // The pending copy is deleted only after a receipt arrives, so a later send builds a
            // new report.
            withContext(Dispatchers.IO) { pendingReport.delete() }
            _state.update { it.copy(reportId = receipt.reportId, message = "Report sent. Keep the report ID for support.") }
            receipt.reportId
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            store.record(
                "diagnostics",
                "upload_failed",
                mapOf("errorType" to e.javaClass.simpleName, "message" to e.message)
            )
            // The error is shown through state and also rethrown, so both observers and the caller
            // see it.
            _state.update {
                it.copy(
                    message = EnglishText.error(
                        e.message,
                        "Unable to send the report. Export logs or retry later."
                    )
                )
            }
            throw e
        } finally {
            _state.update { it.copy(uploading = false) }
        }
    }

    /**
     * Sharing the upload mutex keeps clearing from interleaving with a send; commit makes the
     * preference removal finish before state is updated.
     */
    suspend fun clearLogs() = uploadMutex.withLock {
        withContext(Dispatchers.IO) {
            store.clear()
            pendingReport.delete()
            preferences.edit().remove("last_report_id").remove("last_received_at").commit()
        }
        _state.update { it.copy(reportId = null, message = "Saved logs cleared.") }
    }

    private companion object {
        /**
         * Cap on shown checks; when reached, trimming keeps MAX_CHECKS - 12, that is 20 non-Info
         * entries.
         */
        const val MAX_CHECKS = 32
    }
}

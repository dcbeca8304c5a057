/*
 * Sends an exported diagnostic report file to a report service as a JSON POST and returns the
 * service's receipt. upload checks the endpoint and the file, reads the file's reportId and uses
 * it as the Idempotency-Key, then runs the call through the injected Call.Factory. A watcher
 * coroutine ties cancellation of the scope to cancellation of the HTTP call. Each outcome becomes
 * a Receipt or an IOException with a user-facing message.
 */
package com.example.dashcam.diagnostics

import com.example.dashcam.network.awaitResponse
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The default client follows no redirects and retries no connection failures, so each POST goes
 * only to the configured URL. A dashcam.reportEndpoint system property overrides ENDPOINT, and
 * toHttpUrl throws at construction if that value is malformed.
 */
internal class DiagnosticReportUploader(
    private val endpoint: HttpUrl = (System.getProperty("dashcam.reportEndpoint") ?: ENDPOINT).toHttpUrl(),
    private val calls: Call.Factory = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()
) {
    /**
     * receivedAt keeps the server's string unchanged once it has been checked as an ISO-8601
     * instant.
     */
    data class Receipt(val reportId: String, val receivedAt: String)

    suspend fun upload(report: File): Receipt = withContext(Dispatchers.IO) {
        coroutineScope {
            if (!(endpoint.scheme == "https" ||
                    endpoint.host in setOf("127.0.0.1", "localhost", "::1"))
            ) {
                throw IOException("The report service requires a secure connection.")
            }
            // The range check rejects empty files and anything over 1,048,576 bytes, which bounds
            // readBytes below.
            if (!report.isFile || report.length() !in 1..MAX_REPORT_BYTES) {
                throw IOException("The diagnostic report is unavailable or too large. Export a new report.")
            }
            val payload = report.readBytes()
            val reportId = try {
                JSONObject(payload.toString(Charsets.UTF_8)).run {
                    // optInt gives 0 when schemaVersion is absent, so a report without a version
                    // fails here. The UUID round trip yields the canonical lowercase id, and the
                    // receipt must echo that exact form.
                    require(optInt("schemaVersion") == 1)
                    UUID.fromString(getString("reportId")).toString()
                }
            } catch (e: Exception) {
                throw IOException("The diagnostic report could not be read. Export a new report.")
            }
            val call = calls.newCall(
                Request.Builder().url(endpoint)
                    .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .header("Accept", "application/json")
                    .header("Idempotency-Key", reportId)
                    .build()
            )
            // Cancels the HTTP call once the surrounding scope is cancelled.
            val cancellation = launch(start = CoroutineStart.UNDISPATCHED) {
                try { awaitCancellation() }
                finally { call.cancel() }
            }
            try {
                call.awaitResponse().use { response ->
                    when (response.code) {
                        200, 201 -> {
                            val body = response.body ?: throw IOException(
                                "The report service returned no receipt. Retry to confirm delivery."
                            )
                            val source = body.source()
                            // This buffers at most 8,193 bytes. A larger body, such as 10 KB,
                            // leaves 8,193 bytes in the buffer and is rejected without reading the
                            // rest.
                            source.request(RECEIPT_BYTES + 1)
                            if (source.buffer.size > RECEIPT_BYTES) {
                                throw IOException(
                                    "The report service returned an invalid receipt. Retry to confirm delivery."
                                )
                            }
                            // The label makes the Receipt the value of coroutineScope, and use
                            // still closes the response on the way out.
                            return@coroutineScope try {
                                JSONObject(body.string()).run {
                                    require(getString("reportId") == reportId)
                                    val receivedAt = getString("receivedAt")
                                    Instant.parse(receivedAt)
                                    Receipt(reportId, receivedAt)
                                }
                            } catch (e: Exception) {
                                throw IOException(
                                    "The report service did not confirm this report. Retry to confirm delivery."
                                )
                            }
                        }
                        // These messages start with prefixes that the IOException handler checks,
                        // so rewording any message here also needs the matching prefix check
                        // updated, or the text gets replaced by the connection-failure message.
                        400, 409, 422 -> throw IOException(
                            "The service could not accept this report. Run diagnostics and retry, or export the logs."
                        )
                        413 -> throw IOException("This report is too large for the service. Export the logs instead.")
                        429 -> throw IOException(
                            "Too many reports were sent. Wait a few minutes and retry, or export the logs."
                        )
                        else -> throw IOException(
                            "The report service is unavailable (HTTP ${response.code}). Export the logs or retry later."
                        )
                    }
                }
            } catch (cancelled: CancellationException) {
                // The call is cancelled here as well as by the watcher, so a cancelled wait does
                // not leave the request running.
                call.cancel()
                throw cancelled
            } catch (error: IOException) {
                // If the scope was cancelled, this throws CancellationException instead of
                // reporting the IOException as a network problem.
                currentCoroutineContext().ensureActive()
                // Messages produced above are passed through; anything else is treated as a connection failure.
                if (error.message?.startsWith("The report service") == true ||
                    error.message?.startsWith("This report") == true ||
                    error.message?.startsWith("Too many reports") == true ||
                    error.message?.startsWith("The service could") == true
                ) throw error
                // Timeouts, DNS failures and reset connections end up here, and the original
                // exception is kept as the cause.
                throw IOException(
                    "Unable to send the report. Check mobile data or an internet connection, then retry. Export logs is available offline.",
                    error
                )
            } finally {
                // Without this the watcher would wait forever and coroutineScope would never
                // complete.
                cancellation.cancel()
            }
        }
    }

    companion object {
        const val SERVER_ENABLED = true
        const val ENDPOINT =
            "https://reports.dashcam.example/api/lite-diagnostics/v1/reports"
        private const val MAX_REPORT_BYTES = 1024 * 1024L
        private const val RECEIPT_BYTES = 8 * 1024L
    }
}

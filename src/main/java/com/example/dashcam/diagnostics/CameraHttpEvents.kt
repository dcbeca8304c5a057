/*
 * Turns OkHttp call callbacks into one structured camera diagnostics log entry per call. callStart
 * stores a start time and responseHeadersEnd the status code in fields that finish reads. Both
 * callEnd and callFailed invoke finish, which reduces the URL to a known endpoint name, a numeric
 * cmd, a command-or-media stage and a duration, then passes them to the injected log function.
 */
package com.example.dashcam.diagnostics

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

internal class CameraHttpEvents(
    private val log: (String, String, Map<String, Any?>) -> Unit,
) : EventListener() {
    private var start = 0L
    /**
     * Stays null when the call fails before response headers arrive, so httpStatus is then null.
     */
    private var code: Int? = null

    override fun callStart(call: Call) { start = System.nanoTime() }
    override fun responseHeadersEnd(call: Call, response: Response) { code = response.code }
    override fun callEnd(call: Call) = finish(call, null)
    override fun callFailed(call: Call, ioe: IOException) = finish(call, ioe)

    private fun finish(call: Call, error: IOException?) {
        val request = call.request()
        val path = request.url.encodedPath
        val command = request.url.queryParameter("cmd")?.toIntOrNull()
        // Only known camera API endpoint names are reported; anything else is left out of the operation.
        val api = when {
            // For example /cgi-bin/hisnet/getsdinfo.cgi yields getsdinfo.cgi, while a last segment
            // outside the pattern yields null.
            path.startsWith("/cgi-bin/hisnet/") || path.startsWith("/cgi-bin/hi3510/") ->
                path.substringAfterLast('/').takeIf {
                    Regex("(?:get|set)[a-z]+\\.cgi|workmodecmd\\.cgi|voswitch\\.cgi|record2?\\.cgi").matches(it)
                }
            path == "/cgi-bin/Config.cgi" -> "Config.cgi"
            path.startsWith("/app/") -> path.substringAfterLast('/').takeIf { it in setOf(
                "getmediainfo", "getdeviceattr", "getfilelist", "getthumbnail", "getparamitems", "getparamvalue", "setparamvalue", "enterrecorder", "exitrecorder", "setrecorder", "getrecorder"
            ) }
            else -> null
        }
        val event = if (error == null) "request_finished" else "request_failed"
        log("http", event, mapOf(
            "host" to request.url.host,
            "port" to request.url.port,
            "operation" to listOfNotNull(request.method, api).joinToString(" "),
            "stage" to if (command != null || path.startsWith("/cgi-bin/") || path.startsWith("/app/")) "command" else "media",
            "command" to command,
            "httpStatus" to code,
            "durationMs" to TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start).coerceAtLeast(0),
            "errorType" to error?.javaClass?.simpleName,
        ))
    }
}

package com.example.dashcam.diagnostics

import android.content.Context
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's event log, one JSON object a line in the app's files. It keeps at most about
 * MAX_LOG_BYTES: past that the older half is dropped. Every member is safe from any thread.
 */
class DiagnosticsStore(context: Context) {
    private val log = File(context.filesDir, "diagnostics/events.jsonl")
    private val report = File(context.cacheDir, "diagnostics/rw4-diagnostics.json")

    fun record(category: String, event: String, details: Map<String, Any?> = emptyMap()): Unit = synchronized(this) {
        val line = JSONObject()
            .put("time", Instant.now().toString())
            .put("category", category)
            .put("event", event)
            .put("details", JSONObject(details))
        log.parentFile?.mkdirs()
        log.appendText("$line\n")
        if (log.length() > MAX_LOG_BYTES) log.readLines().let { lines -> log.writeText(lines.takeLast(lines.size / 2).joinToString("") { "$it\n" }) }
    }

    /**
     * Writes the report the uploader accepts: schemaVersion 1, a new reportId, the given details
     * and the logged events, oldest first. The log's bound keeps it under 1 MiB.
     */
    fun createReport(details: Map<String, Any?>): File = synchronized(this) {
        val events = JSONArray()
        // A line cut short by a crash is left out rather than failing the whole report.
        if (log.isFile) log.readLines().forEach { line -> runCatching { JSONObject(line) }.onSuccess { events.put(it) } }
        val json = JSONObject()
            .put("schemaVersion", 1)
            .put("reportId", UUID.randomUUID().toString())
            .put("createdAt", Instant.now().toString())
            .put("details", JSONObject(details))
            .put("events", events)
        report.parentFile?.mkdirs()
        report.writeText(json.toString())
        report
    }

    /** Empties the log and drops the last exported copy of it. */
    fun clear(): Unit = synchronized(this) {
        log.delete()
        report.delete()
    }

    private companion object {
        const val MAX_LOG_BYTES = 256 * 1024L
    }
}

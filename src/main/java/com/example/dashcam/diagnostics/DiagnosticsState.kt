/*
 * Immutable snapshot of a diagnostics run; the defaults describe the state before any run.
 */
package com.example.dashcam.diagnostics

data class DiagnosticsState(
    val running: Boolean = false,
    val checks: List<DiagnosticCheck> = emptyList(),
    val summary: String = "Not run yet",
    val reportId: String? = null,
    val uploading: Boolean = false,
    val message: String? = null
)

/*
 * Holds one diagnostic result as a label, a status and detail text.
 */
package com.example.dashcam.diagnostics

data class DiagnosticCheck(val label: String, val status: String, val detail: String)

/*
 * Groups the app's user-action callbacks into one immutable value, so callers hand UI code a
 * single object instead of separate lambdas.
 */
package com.example.dashcam.ui

/**
 * The first twelve callbacks have no default and must be supplied; the last seven default to empty
 * lambdas, so leaving one out makes that action do nothing.
 */
data class UiActions(
    val connect: (String) -> Unit,
    val cancelConnect: () -> Unit,
    val disconnect: () -> Unit,
    val openWifiSettings: () -> Unit,
    val refresh: () -> Unit,
    val download: (String) -> Unit,
    val pause: (String) -> Unit,
    val resume: (String) -> Unit,
    val play: (String) -> Unit,
    val delete: (String) -> Unit,
    val share: (String) -> Unit,
    val clearError: () -> Unit,
    val openLivePreview: () -> Unit = {},
    val openSettings: () -> Unit = {},
    val closeSettings: () -> Unit = {},
    val refreshSettings: () -> Unit = {},
    val setSetting: (key: String, value: String) -> Unit = { _, _ -> },
    val setRecording: (on: Boolean) -> Unit = {},
    val openDiagnostics: () -> Unit = {}
)

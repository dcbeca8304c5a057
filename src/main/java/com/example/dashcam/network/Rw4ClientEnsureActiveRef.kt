package com.example.dashcam.network

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

// Bound reference that throws once the coroutine owning this context is no longer active.
internal fun CoroutineContext.ensureActiveReference(): () -> Unit = this::ensureActive

package com.example.dashcam.network

/**
 * Returns Unit at once without suspending; the receiver is not used.
 */
internal suspend fun Rw4Client.suspendNoOp() = Unit

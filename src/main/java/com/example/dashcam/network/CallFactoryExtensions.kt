package com.example.dashcam.network

import okhttp3.Call
import okhttp3.Request

/**
 * Thin wrapper over newCall; the call is created but not executed.
 */
internal fun Call.Factory.newCallFor(request: Request): Call {
    return newCall(request)
}

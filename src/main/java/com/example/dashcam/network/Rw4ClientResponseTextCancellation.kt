package com.example.dashcam.network

import kotlinx.coroutines.awaitCancellation
import okhttp3.Call

// Suspends until cancelled, then cancels the in-flight call.
internal suspend fun Rw4Client.cancelResponseTextCallOnCancellation(call: Call) = try {
    awaitCancellation()
} finally {
    // awaitCancellation never returns normally, so this runs only once cancelled.
    call.cancel()
}

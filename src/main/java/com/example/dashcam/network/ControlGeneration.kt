package com.example.dashcam.network

import com.example.dashcam.model.DeviceEndpoint

/**
 * Delegates to controlGeneration with no extra checks or caching.
 */
internal fun Rw4Client.controlGenerationOf(endpoint: DeviceEndpoint): Long {
    return controlGeneration(endpoint)
}

package com.example.dashcam.network

import com.example.dashcam.model.DeviceEndpoint

/**
 * Forwards all arguments unchanged to readControl and returns its result.
 */
internal suspend fun Rw4Client.readControlOf(
    endpoint: DeviceEndpoint,
    control: Int,
    generation: Long
): String {
    return readControl(endpoint, control, generation)
}

package com.example.dashcam.network

import com.example.dashcam.model.DeviceEndpoint

/**
 * Forwards endpoint, control, value and generation unchanged to writeControl.
 */
internal suspend fun Rw4Client.writeControlOf(
    endpoint: DeviceEndpoint,
    control: Int,
    value: Int,
    generation: Long
): String {
    return writeControl(endpoint, control, value, generation)
}

package com.example.dashcam

import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo

/** Verified camera session: endpoint, device info and the route generation it was opened on. */
data class Rw4Session(
    val endpoint: DeviceEndpoint,
    val info: DeviceInfo,
    val generation: Long
)

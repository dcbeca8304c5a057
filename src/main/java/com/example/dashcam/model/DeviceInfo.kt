/*
 * Camera identity: version, optional product, raw metadata and protocol, which defaults to
 * ALLWINNER_V535.
 */
package com.example.dashcam.model

data class DeviceInfo(
    val version: String,
    val product: String? = null,
    val rawMetadata: String = "",
    val protocol: CameraProtocol = CameraProtocol.ALLWINNER_V535,
)

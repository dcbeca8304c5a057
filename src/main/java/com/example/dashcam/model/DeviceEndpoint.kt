/*
 * Network host and port of the camera, with fixed defaults for both.
 */
package com.example.dashcam.model

data class DeviceEndpoint(val host: String = "192.168.10.1", val port: Int = 8082)

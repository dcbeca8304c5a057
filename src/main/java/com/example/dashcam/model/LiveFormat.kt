/*
 * Live stream formats: an RTSP stream or a series of MJPEG frames.
 */
package com.example.dashcam.model

enum class LiveFormat { RTSP, MJPEG }

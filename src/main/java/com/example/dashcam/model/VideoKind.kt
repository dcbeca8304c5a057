/*
 * Fixed set of five kinds used to classify each RemoteVideo.
 */
package com.example.dashcam.model

enum class VideoKind {
    NORMAL,
    EMERGENCY,
    PARKING,
    PHOTO,
    OTHER,
}

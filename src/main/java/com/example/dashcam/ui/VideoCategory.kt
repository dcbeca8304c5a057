/*
 * Pairs each video category with a readable label.
 */
package com.example.dashcam.ui

enum class VideoCategory(val label: String) {
    NORMAL("Normal"),
    EMERGENCY("Emergency"),
    PARKING("Parking"),
    OTHER("Other")
}

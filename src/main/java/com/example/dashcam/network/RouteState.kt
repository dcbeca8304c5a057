/*
 * Snapshot of route state with its message and a generation number, which defaults to zero.
 */
package com.example.dashcam.network

data class RouteState(
    val status: RouteStatus,
    val message: String,
    val generation: Long = 0
) {
    /**
     * Computed on each read, so it is true only when status is AVAILABLE.
     */
    val available: Boolean get() = status == RouteStatus.AVAILABLE
}

package com.example.dashcam.network

/**
 * Delegates to route.acquireWifi; the receiver itself is not used.
 */
internal suspend fun Rw4Client.awaitWifi(route: NetworkRoute) {
    route.acquireWifi()
}

package com.example.dashcam

import com.example.dashcam.network.RouteState
import com.example.dashcam.network.RouteStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class RouteStateCollector(
    private val model: AppViewModel
) : FlowCollector<RouteState> {
    override suspend fun emit(value: RouteState) {
        // Acts only while connected: a lost route or any generation other than the connected one
        // ends the session.
        if (
            model.mutableState.value.connected &&
            (value.status == RouteStatus.LOST || value.generation != model.connectedGeneration)
        ) {
            model.repository.pauseAll()
            // Bumped before the cancel, so the revision already differs while the cancelled
            // operation unwinds.
            model.operationRevision += 1
            model.operation?.cancel()
            model.resetSettings()
            model.mutableState.update {
                it.copy(
                    connected = false,
                    connecting = false,
                    loading = false,
                    error = "Camera disconnected. Downloads paused. Join your Rexing dash cam's Wi-Fi network and reconnect."
                )
            }
        }
    }
}

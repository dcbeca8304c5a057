package com.example.dashcam

import com.example.dashcam.model.CameraSettings
import com.example.dashcam.model.DeviceEndpoint
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

private suspend fun runSettingsOperation(
    request: suspend (DeviceEndpoint) -> CameraSettings,
    session: Rw4Session,
    revision: Long,
    model: AppViewModel,
    key: String?
) {
    try {
        val loaded = request(session.endpoint)
        // Results are dropped when a newer request started, the session or endpoint changed, or
        // the response reports another generation.
        if (
            revision != model.settingsRevision ||
            model.app.session.value?.generation != session.generation ||
            model.endpoint != session.endpoint ||
            loaded.generation != session.generation
        ) return
        model.publishSettings(loaded)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A newer request owns the settings state, so a stale failure is not shown.
        if (revision != model.settingsRevision) return
        val message = EnglishText.error(
            error.message,
            if (key == null) "Unable to read camera settings. Tap Retry." else
                "The update could not be confirmed. Refresh to check the camera's current value."
        )
        // Pending edits are cleared because the camera's actual values are unknown after a
        // failure.
        model.mutableState.update { state ->
            val previous = state.cameraSettings
            state.copy(
                cameraSettings = previous.copy(
                    success = null,
                    status = "Refresh to verify the camera's current state.",
                    items = previous.items.map { item -> item.copy(pendingValue = null, saving = false) },
                    error = message
                )
            )
        }
    } finally {
        // Only the latest request clears the refreshing and saving flags, so a stale one cannot
        // end a newer one's progress.
        if (revision == model.settingsRevision) model.mutableState.update { state ->
            state.copy(cameraSettings = state.cameraSettings.copy(refreshing = false, savingKey = null))
        }
    }
}

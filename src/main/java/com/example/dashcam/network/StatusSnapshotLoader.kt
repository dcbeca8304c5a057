package com.example.dashcam.network

import com.example.dashcam.model.DeviceEndpoint
import kotlin.jvm.internal.Ref

internal class StatusSnapshotLoader(
    private val statusRaw: Ref.ObjectRef<String?>,
    private val controls: Rw4Controls,
    private val endpoint: DeviceEndpoint,
    private val generation: Long
) {
    /** Reads the raw status response, keeps it in [statusRaw] and parses it. */
    suspend fun load(): Map<Int, Int> {
        val raw = controls.read(
            endpoint,
            2002,
            generation
        )
        // Stored before parsing, so the raw text is kept even when Rw4ControlParser.status throws.
        statusRaw.element = raw
        return Rw4ControlParser.status(raw)
    }
}

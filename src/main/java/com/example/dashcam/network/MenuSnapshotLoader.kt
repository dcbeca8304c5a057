package com.example.dashcam.network

import com.example.dashcam.model.DeviceEndpoint
import kotlin.jvm.internal.Ref

internal class MenuSnapshotLoader(
    private val menuRaw: Ref.ObjectRef<String?>,
    private val controls: Rw4Controls,
    private val endpoint: DeviceEndpoint,
    private val generation: Long
) {
    /** Reads the raw menu response, keeps it in [menuRaw] and parses it. */
    suspend fun load(): Map<Int, CameraMenuEntry> {
        val raw = controls.read(
            endpoint,
            3031,
            generation
        )
        // Stored before parsing, so the raw text is kept even when Rw4ControlParser.menu throws.
        menuRaw.element = raw
        return Rw4ControlParser.menu(raw)
    }
}

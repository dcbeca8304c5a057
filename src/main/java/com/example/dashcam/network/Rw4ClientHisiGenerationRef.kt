package com.example.dashcam.network

import com.example.dashcam.model.DeviceEndpoint

// Bound reference to this client's hisiGeneration lookup.
internal fun Rw4Client.hisiGenerationReference(): (DeviceEndpoint) -> Long = this::hisiGeneration

/*
 * Suspending camera operations: listing and fetching media, status, recording, mode, the raw menu
 * bytes, and integer parameters.
 */
package com.example.dashcam.network

import java.io.File
import java.io.IOException

internal interface GpEngine {
    suspend fun connect()
    suspend fun status(): GpState
    @Throws(IOException::class)
    suspend fun files(): List<GpMedia>
    @Throws(IOException::class)
    suspend fun transfer(media: GpMedia, thumbnail: Boolean): File
    suspend fun toggleRecording()
    suspend fun setMode(mode: Int)
    suspend fun menu(): ByteArray
    suspend fun parameter(id: Int): Int
    suspend fun setParameter(id: Int, value: Int)
    fun close()
}

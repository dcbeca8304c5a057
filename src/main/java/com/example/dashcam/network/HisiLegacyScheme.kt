/*
 * Provides the camera scheme for devices on the HiSilicon Hi3510 protocol. identify and listVideos
 * build request URLs with HisiLegacyProtocol, fetch them through io and parse the replies, all
 * while holding the mutex. Live preview, settings and recording calls go straight to
 * HisiLegacyControls, which is built with the same endpoint, io and mutex.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.CameraSettings
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.LivePreviewConfig
import com.example.dashcam.model.RemoteVideo
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl

internal class HisiLegacyScheme(endpoint: DeviceEndpoint, io: SchemeIo) : CameraScheme {
    override val endpoint: DeviceEndpoint = endpoint
    override val protocol: CameraProtocol = CameraProtocol.HISILICON_HI3510
    private val io: SchemeIo = io
    private val controls: HisiLegacyControls
    /**
     * This same Mutex instance is handed to controls in init, so both objects hold one shared
     * lock.
     */
    private val mutex: Mutex = Mutex()

    init {
        this.controls = HisiLegacyControls(endpoint, io, false, mutex)
    }
    override suspend fun identify(): DeviceInfo {
              return mutex.withLock {
                 // io.checkCurrent runs before the request and again after parsing, so parsed
                 // attributes are returned only if both checks pass.
                 io.checkCurrent()
                 val info = HisiLegacyProtocol.attributes(
                         io.get(
                                 HisiLegacyProtocol.url(
                                         endpoint,
                                         "getdeviceattr"
                                  )
                         )
                 )
                  io.checkCurrent()
                return@withLock info
                 } 
    } 

    override suspend fun listVideos(): List<RemoteVideo> {
              return mutex.withLock {
                 io.checkCurrent()
                  // HisiLegacyProtocol decides which URLs to request and calls the lambda for each
                  // one, passing io.generation along; the lambda ignores its Long argument.
                  val videos =
                         HisiLegacyProtocol.listVideos(
                                 endpoint,
                                 io.generation,
                                 { url: HttpUrl, _: Long ->
                                         io.checkCurrent()
                                         // Each fetch inside the listing has its own checks on
                                         // both sides, so a failed check can stop the listing
                                         // between requests.
                                         val body: String = io.get(url)
                                         io.checkCurrent()
                                         body
                                 }
                         )
                  io.checkCurrent()
                return@withLock videos
                 } 
    } 

    override fun defaultLivePreview(): LivePreviewConfig {
                // This does not suspend and takes no lock here, unlike the suspending calls above.
                return controls.defaultLivePreview()
    } 

    override suspend fun prepareLivePreview(): LivePreviewConfig {
               return controls.prepareLivePreview()
    } 

     override suspend fun selectLiveChannel(id: String): LivePreviewConfig {
               return controls.selectLiveChannel(id)
    } 

    override suspend fun readSettings(): CameraSettings {
                return controls.readSettings()
    } 

    override suspend fun updateSetting(
            command: Int,
             index: Int
    ): CameraSettings {
                  return controls.updateSetting(command, index)
    } 

    override suspend fun setRecording(recording: Boolean): CameraSettings {
                   return controls.setRecording(recording)
    } 
}

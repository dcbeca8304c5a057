/*
 * Talks to a HiSilicon V200 camera through SchemeIo: it identifies the camera and lists its
 * videos, and refuses cameras that report the vehicle variant. Live preview, settings and
 * recording go to HisiLegacyControls. identify and listVideos each run under one Mutex, which the
 * controls also receive, and both surround their requests with io.checkCurrent calls.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.RemoteVideo

import java.io.IOException

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class HisiV200Scheme(
    override val endpoint: DeviceEndpoint,
    private val io: SchemeIo,
) : CameraScheme {
    override val protocol = CameraProtocol.HISILICON_V200
    private val mutex = Mutex()
    /**
     * The controls get this same mutex instance, so they can lock against identify and listVideos
     * instead of using a separate lock.
     */
    private val controls = HisiLegacyControls(endpoint, io, true, mutex)

    override suspend fun identify(): DeviceInfo = mutex.withLock {
        io.checkCurrent()
        val attributes = io.get(HisiV200Protocol.url(endpoint, "getdeviceattr"))
        val info = HisiV200Protocol.attributes(attributes)
        val type = HisiProtocol.variables(attributes)["type"]
        // A missing type variable leaves type null, which compares unequal here, so such cameras
        // pass this check.
        if (type.equals("v200_car", ignoreCase = true)) {
            throw SchemeProtocolException("This camera uses the vehicle HISNET protocol.")
        }
        // A failed directory capability request is treated as "no vehicle directories".
        val vehicleDirectory = try {
            HisiProtocol.hasDirectoryCapability(io.get(HisiProtocol.url(endpoint, "getdircapability")))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HisiProtocolException) {
            throw e
        } catch (e: IOException) {
            io.checkCurrent()
            false
        }
        if (vehicleDirectory) throw SchemeProtocolException("This camera uses the vehicle HISNET protocol.")
        io.checkCurrent()
        info
    }

    override suspend fun listVideos(): List<RemoteVideo> = mutex.withLock {
        io.checkCurrent()
        // Every request is bracketed by checkCurrent calls, and the callback ignores its second
        // argument.
        HisiV200Protocol.listVideos(endpoint, io.generation) { url, _ ->
            io.checkCurrent()
            io.get(url).also { io.checkCurrent() }
        }.also { io.checkCurrent() }
    }

    override fun defaultLivePreview() = controls.defaultLivePreview()
    override suspend fun prepareLivePreview() = controls.prepareLivePreview()
    override suspend fun selectLiveChannel(id: String) = controls.selectLiveChannel(id)
    override suspend fun readSettings() = controls.readSettings()
    override suspend fun updateSetting(command: Int, index: Int) = controls.updateSetting(command, index)
    override suspend fun setRecording(recording: Boolean) = controls.setRecording(recording)
}

/*
 * Adapts a camera that speaks the vehicle HISNET protocol to the CameraScheme interface. The
 * scheme shares one SchemeIo between its own calls and a HisiControls instance. Preview, channel,
 * settings and recording calls all pass straight to that HisiControls with the scheme's endpoint.
 * Camera-state-changing CGI requests are sent through the write path. All other reads, including
 * identification and video listing, are sent as plain gets.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.CameraSettings
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.LivePreviewConfig
import com.example.dashcam.model.RemoteVideo

internal class HisiCarScheme(
    override val endpoint: DeviceEndpoint,
    private val io: SchemeIo,
) : CameraScheme {

    override val protocol = CameraProtocol.HISILICON_HISNET

    /**
     * verify runs io.checkCurrent() before returning io.generation. read ignores its Long argument
     * and chooses io.writeGet or io.get from the last segment of the encoded path, so
     * "/cgi-bin/hisnet/setcamparam.cgi" goes through writeGet.
     */
    private val controls = HisiControls(
        verify = { io.checkCurrent(); io.generation },
        read = { url, _ ->
            val path = url.encodedPath.substringAfterLast('/')
            // Commands that change camera state go through the write path
            if (path in setOf("setcommparam.cgi", "setcamparam.cgi", "workmodecmd.cgi", "voswitch.cgi")) {
                io.writeGet(url)
            } else {
                io.get(url)
            }
        },
    )

    override suspend fun identify(): DeviceInfo {
        val attributes = io.get(HisiProtocol.url(endpoint, "getdeviceattr"))
        val info = HisiProtocol.attributes(attributes)
        val model = HisiProtocol.variables(attributes)["type"]
        // A missing "type" gives null, which fails this comparison, so the directory-capability
        // probe decides acceptance. A reported "V200_CAR" skips the probe.
        if (!model.equals("v200_car", ignoreCase = true)) {
            val capability = io.get(HisiProtocol.url(endpoint, "getdircapability"))
            if (!HisiProtocol.hasDirectoryCapability(capability)) {
                throw HisiProtocolException("This camera does not use the vehicle HISNET protocol.")
            }
        }
        return info
    }

    /**
     * The reader ignores its second argument, so listing always uses io.get with no write routing.
     */
    override suspend fun listVideos(): List<RemoteVideo> =
        HisiProtocol.listVideos(endpoint, io.generation) { url, _ -> io.get(url) }

    override fun defaultLivePreview(): LivePreviewConfig =
        controls.defaultLivePreview(endpoint)

    override suspend fun prepareLivePreview(): LivePreviewConfig =
        controls.prepareLivePreview(endpoint)

    override suspend fun selectLiveChannel(id: String) =
        controls.selectLiveChannel(endpoint, id)

    override suspend fun readSettings(): CameraSettings =
        controls.readSettings(endpoint)

    override suspend fun updateSetting(command: Int, index: Int) =
        controls.updateSetting(endpoint, command, index)

    override suspend fun setRecording(recording: Boolean): CameraSettings =
        controls.setRecording(endpoint, recording)
}

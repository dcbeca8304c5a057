package com.example.dashcam.network

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.CameraSettings
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.LivePreviewConfig
import com.example.dashcam.model.RemoteVideo
import okhttp3.Call
import okhttp3.HttpUrl
import java.io.IOException
import java.io.UnsupportedEncodingException

/**
 * One pluggable dash-camera transport.
 *
 * Schemes translate a vendor's protocol into the small set of operations the
 * player needs (list videos, download, read/write the camera menu).
 * The [thumbnailUrl]/[downloadUrl] helpers describe how each piece
 * of media can be fetched, so other protocols can override only what they need.
 */
interface CameraScheme {
    /**
     * Both default URL helpers build from this endpoint, so schemes sharing the defaults follow
     * it.
     */
    val endpoint: DeviceEndpoint
    val protocol: CameraProtocol

    /** RTSP port used for live preview. */
    val rtspPort: Int get() = 554

    @Throws(IOException::class)
    suspend fun identify(): DeviceInfo

    suspend fun listVideos(): List<RemoteVideo>

    suspend fun readSettings(): CameraSettings

    /** Applies a camera-menu change and returns the fresh settings snapshot. */
    suspend fun updateSetting(command: Int, index: Int): CameraSettings

    /** Begins or ends camera-side recording when the transport exposes that capability. */
    suspend fun setRecording(recording: Boolean): CameraSettings

    /**
     * By default a thumbnail uses the same URL as the full download, so a scheme without a smaller
     * preview fetches the whole file unless it overrides this.
     */
    @Throws(UnsupportedEncodingException::class)
    fun thumbnailUrl(path: String): HttpUrl = Rw4Urls.download(endpoint, path)
    /**
     * Both helpers default to Rw4Urls.download; override one to split thumbnail and media sources.
     */
    @Throws(UnsupportedEncodingException::class)
    fun downloadUrl(path: String): HttpUrl = Rw4Urls.download(endpoint, path)

    /** Live-preview config returned without suspending. */
    fun defaultLivePreview(): LivePreviewConfig
    /** Resolves camera-provided live-preview modes for player configuration. */
    @Throws(NovatekProtocolException::class, SchemeProtocolException::class, UnsupportedEncodingException::class)
    suspend fun prepareLivePreview(): LivePreviewConfig

    /** Selects a camera-provided live channel and resolves its player configuration. */
    @Throws(NovatekProtocolException::class, SchemeProtocolException::class, UnsupportedEncodingException::class)
    suspend fun selectLiveChannel(id: String): LivePreviewConfig = throw IOException("This camera did not offer a supported channel switch.")

    /** Releases connections held by this scheme; no-op by default. */
    fun close() = Unit

    /** Starts a transport-owned media request for [downloadUrl] when the scheme is custom. */
    @Throws(IOException::class)
    fun newDownloadCall(path: String, offset: Long): Call? = null

    /** Starts a transport-owned thumbnail request when the scheme is custom. */
    @Throws(IOException::class)
    fun newThumbnailCall(path: String): Call? = null

    /** Stops the live preview; no-op by default. */
    @Throws(SchemeProtocolException::class)
    suspend fun stopLivePreview() = Unit
}

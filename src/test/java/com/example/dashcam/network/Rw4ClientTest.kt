/*
 * Runs Rw4Client through NetworkRoute against StandInCamera serving a temporary SD folder with a
 * Normal and an Event video. Every connection first asks ConnectivityManager for Wi-Fi, so connect
 * keeps answering each registered callback with onAvailable while the client works on the IO
 * dispatcher. The tests cover protocol detection, a retry after the system found no network,
 * listing, settings and recording, the MJPEG preview, path refusal, and the error when no camera
 * answers.
 */
package com.example.dashcam.network

import StandInCamera
import android.net.ConnectivityManager
import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.LiveFormat
import com.example.dashcam.model.VideoKind
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class Rw4ClientTest {
    private val sd = Files.createTempDirectory("sd").toFile().apply {
        File(this, "Normal").mkdirs()
        File(this, "Event").mkdirs()
        File(this, "Normal/A.MP4").apply { writeBytes(ByteArray(3_000)); setLastModified(1_700_000_000_000) }
        File(this, "Event/B.MP4").apply { writeBytes(ByteArray(4_000)); setLastModified(1_700_000_060_000) }
    }
    private val camera = StandInCamera.start(0, sd)
    private val endpoint = DeviceEndpoint("127.0.0.1", camera.port)
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built without a recorder, so route events go nowhere here.
     */
    private val route = NetworkRoute(context)
    private val client = Rw4Client(route)

    @After
    fun stop() = camera.stop()

    // Connects through the route, handing it Wi-Fi when it asks.
    private fun connect() = runBlocking {
        // Runs on IO so this loop can keep answering callbacks meanwhile.
        val connecting = async(Dispatchers.IO) { client.connect(endpoint) }
        while (!connecting.isCompleted) {
            shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks
                .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
            delay(20)
        }
        connecting.await()
    }

    @Test
    fun connectIdentifiesTheMstarCamera() {
        val info = connect()
        assertEquals(CameraProtocol.MSTAR, info.protocol)
        assertEquals("StandIn MStar", info.product)
        assertEquals(endpoint, client.connectedEndpoint())
    }

    @Test
    fun connectAsksForWifiAgainAfterTheSystemFoundNone() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val first = runBlocking {
            val waiting = async(Dispatchers.IO) { runCatching { route.acquireWifi(300) } }
            // Waits until the route has registered its request.
            while (shadowOf(manager).networkCallbacks.isEmpty()) delay(20)
            // The system reports no such network and releases the request.
            val request = shadowOf(manager).networkCallbacks.single()
            request.onUnavailable()
            manager.unregisterNetworkCallback(request)
            waiting.await()
        }
        assertTrue(first.isFailure)
        assertEquals(CameraProtocol.MSTAR, connect().protocol)
    }

    @Test
    fun listVideosGivesKindAndTime() {
        connect()
        val videos = runBlocking { client.listVideos(endpoint) }.associateBy { it.path }
        assertEquals(VideoKind.NORMAL, videos.getValue("/SD/Normal/A.MP4").kind)
        // Videos in the Event folder are EMERGENCY.
        assertEquals(VideoKind.EMERGENCY, videos.getValue("/SD/Event/B.MP4").kind)
        assertEquals(1_700_000_060_000, videos.getValue("/SD/Event/B.MP4").timeMillis)
    }

    @Test
    fun settingsAndRecordingRoundTrip() = runBlocking<Unit> {
        connect()
        val resolution = client.readSettings(endpoint).items.first { it.label == "Video resolution" }
        assertEquals(0, resolution.selectedIndex)
        val updated = client.updateSetting(endpoint, resolution.command, 2)
        // updateSetting returns refreshed settings showing index 2.
        assertEquals(2, updated.items.first { it.command == resolution.command }.selectedIndex)
        assertEquals(true, client.setRecording(endpoint, true).recording)
        assertEquals(false, client.setRecording(endpoint, false).recording)
    }

    @Test
    fun livePreviewStreamsMjpegFrames() {
        connect()
        val live = runBlocking { client.prepareLivePreview(endpoint) }
        // The selected channel is looked up among the offered channels by id.
        val channel = live.channels.first { it.id == live.selectedId }
        assertEquals(LiveFormat.MJPEG, channel.format)
        // The call carries the preview's generation along with the channel URL.
        client.newLiveHttpCall(endpoint, channel.url, live.generation).execute().use { response ->
            assertTrue(response.header("Content-Type")!!.startsWith("multipart/x-mixed-replace"))
            val source = response.body!!.source()
            // Buffers at least 200 bytes, enough to hold the first part's headers.
            source.request(200)
            assertTrue(source.buffer.readUtf8(200).contains("Content-Type: image/jpeg"))
        }
    }

    @Test
    fun unsafePathIsRefused() {
        connect()
        // The path is refused when the call is built, before any request.
        assertThrows(IOException::class.java) { client.newDownloadCall(endpoint, "/SD/../x") }
    }

    @Test
    fun connectWithoutCameraFailsWithItsOwnMessage() {
        camera.stop()
        val error = assertThrows(IOException::class.java) { connect() }
        // With nothing listening, the error is the GP command socket message.
        assertEquals("The GP camera command socket could not be reached over Wi-Fi.", error.message)
    }
}

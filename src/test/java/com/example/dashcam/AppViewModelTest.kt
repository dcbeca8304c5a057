package com.example.dashcam

import StandInCamera
import android.net.ConnectivityManager
import android.os.Looper
import com.example.dashcam.download.DownloadForegroundService
import com.example.dashcam.ui.DashboardState
import com.example.dashcam.ui.DownloadStatus
import com.example.dashcam.ui.VideoCategory
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
@Config(application = DashcamApplication::class)
class AppViewModelTest {
    /**
     * The card holds one 3,000-byte Normal video whose modification time is fixed, so the listing
     * test can check the formatted timestamp.
     */
    private val sd = Files.createTempDirectory("sd").toFile().apply {
        File(this, "Normal").mkdirs()
        File(this, "Event").mkdirs()
        File(this, "Normal/A.MP4").writeBytes(ByteArray(3_000) { it.toByte() })
        File(this, "Normal/A.MP4").setLastModified(SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-06 07:08")!!.time)
    }
    private val camera = StandInCamera.start(0, sd)
    private val address = "127.0.0.1:${camera.port}"
    private val app = RuntimeEnvironment.getApplication() as DashcamApplication
    /**
     * The shadow exposes the callbacks the route registered, so tests can fire onAvailable and
     * onLost themselves.
     */
    private val wifi = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    /**
     * The network with id 1 is the one the connection is built on; handing over a network with
     * another id (2) is read as a new route.
     */
    private val network = ShadowNetwork.newInstance(1)
    private val model = AppViewModel(app)
    private val banner = "Camera disconnected. Downloads paused."

    @After
    fun stop() = camera.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Runs the main looper, handing the route its Wi-Fi whenever it asks, until the state matches.
    private fun waitFor(condition: (DashboardState) -> Boolean): DashboardState {
        // The network is delivered on every step, not once, because the route may register its
        // callback only after some looper work; the wait fails after 20 s.
        waitUntil(20, step = { wifi.networkCallbacks.forEach { it.onAvailable(network) }; idle() }) { condition(model.state.value) }
        return model.state.value
    }

    /**
     * A connect counts as done only when the state is connected and at least one video has been
     * listed.
     */
    private fun connect() = model.connect(address).let { waitFor { it.connected && it.videos.isNotEmpty() } }

    @Test
    fun connectsToTypedAddressAndRejectsBadOnes() {
        // Two colons make the address unparsable, while an empty string gets the separate prompt
        // for an IP address and port.
        model.connect("abc:1:2")
        assertEquals("Invalid camera address format.", model.state.value.error)
        model.connect("")
        assertEquals("Invalid camera address. Enter an IP address and port.", model.state.value.error)
        val state = connect()
        assertTrue(state.status!!.startsWith("Connected · "))
        assertNull(state.error)
        // A successful connect saves the typed address under "address" in the "rw4" preferences.
        assertEquals(address, app.getSharedPreferences("rw4", 0).getString("address", null))
    }

    @Test
    fun cancelsConnectAndDisconnects() {
        // No Wi-Fi is delivered here, so the model stays in connecting, and cancelling must
        // unregister its network callback.
        model.connect(address)
        idle()
        assertTrue(model.state.value.connecting)
        model.cancelConnect()
        assertFalse(model.state.value.connecting)
        assertTrue(wifi.networkCallbacks.isEmpty())
        connect()
        model.disconnect()
        idle()
        val state = model.state.value
        assertFalse(state.connected)
        assertTrue(state.videos.isEmpty())
        assertNull(state.error)
        // Disconnect also clears the application-wide session, not only the screen state.
        assertNull(app.session.value)
    }

    @Test
    fun wifiLossOrNewRoutePausesDownloadsAndShowsBanner() {
        val id = model.queueDownload(connect().videos.single().id)!!
        // Losing Wi-Fi pauses the queued download and shows the banner instead of leaving it
        // queued.
        wifi.networkCallbacks.forEach { it.onLost(network) }
        idle()
        assertFalse(model.state.value.connected)
        assertTrue(model.state.value.error!!.startsWith(banner))
        assertEquals(com.example.dashcam.download.DownloadStatus.PAUSED, app.downloads.tasks.value.single { it.id == id }.status)
        connect()
        // A second network while connected counts as a new route: the session is dropped and the
        // same banner appears.
        wifi.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(2)) }
        idle()
        assertFalse(model.state.value.connected)
        assertTrue(model.state.value.error!!.startsWith(banner))
        assertNull(app.session.value)
    }

    @Test
    fun listsAndRefreshesVideosByCategoryAndChannel() {
        val video = connect().videos.single()
        // The timestamp is the file's modification time as MM-dd HH:mm, and a file in Normal lists
        // as the Front channel.
        assertEquals(listOf("A.MP4", "05-06 07:08", "Front"), listOf(video.name, video.timestamp, video.channelLabel))
        assertEquals(VideoCategory.NORMAL, video.category)
        // A file added to the Event folder shows only after refresh and is listed as EMERGENCY.
        File(sd, "Event/E.MP4").writeBytes(ByteArray(1_000))
        model.refresh()
        val videos = waitFor { it.videos.size == 2 }.videos
        assertEquals(VideoCategory.EMERGENCY, videos.single { it.name == "E.MP4" }.category)
    }

    @Test
    fun queuedDownloadShowsOnItsVideoAndResumeRunsItInTheService() {
        val id = model.queueDownload(connect().videos.single().id)!!
        // The video row carries the task id, and the task stays QUEUED until resume is called.
        waitFor { it.videos.single().downloadTaskId == id && it.downloads.singleOrNull()?.status == DownloadStatus.QUEUED }
        model.resume(id)
        assertEquals(DownloadForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Robolectric only records the start request, so the service is built and given a start
        // command by hand to run the transfer.
        Robolectric.buildService(DownloadForegroundService::class.java).create().startCommand(0, 1)
        val item = waitFor { it.downloads.single().status == DownloadStatus.COMPLETED }.downloads.single()
        // Both byte counts equal the 3,000-byte source file, as does the saved local file.
        assertEquals(listOf(id, 3_000L, 3_000L), listOf(item.id, item.bytesDone, item.totalBytes))
        assertEquals(3_000L, model.localFile(id)!!.length())
    }

    @Test
    fun settingsOpenChangeAndIgnoreARefreshFromAnOldRoute() {
        connect()
        model.openSettings()
        val settings = waitFor { it.cameraSettings.items.isNotEmpty() && !it.cameraSettings.loading }.cameraSettings
        assertTrue(settings.open)
        assertEquals(false, settings.recording)
        // The test picks a writable setting with at least two options, so a value different from
        // the current one exists.
        val item = settings.items.first { it.writable && it.options.size > 1 }
        val other = item.options.first { it.value != item.selectedValue }.value
        model.setSetting(item.key, other)
        waitFor { state -> state.cameraSettings.items.single { it.key == item.key }.selectedValue == other }
        model.refreshSettings()
        // The refresh is still pending when the new route arrives; the real-time sleep gives the
        // camera's reply time to come in before the looper runs.
        wifi.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(2)) }
        Thread.sleep(500)
        idle()
        val after = model.state.value.cameraSettings
        // The late reply from the old route is ignored: the settings are left empty, with no
        // message, and are not loading.
        assertTrue(after.items.isEmpty())
        assertNull(after.message)
        assertFalse(after.loading)
    }
}

package com.example.dashcam

import ReportServiceStub
import StandInCamera
import android.Manifest
import android.content.Intent
import android.media.MediaFormat
import android.provider.Settings
import android.widget.ImageView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.allViews
import com.example.dashcam.clip.ClipExportService
import com.example.dashcam.download.DownloadForegroundService
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MainActivityTest {
    private val sd = Files.createTempDirectory("sd").toFile().apply {
        File(this, "Normal").mkdirs()
        File(this, "Event").mkdirs()
        // 800 MPEG-1 Layer III frames of 417 bytes at 128 kbit/s: a player reads 20.85 s from the length.
        File(this, "Normal/A.MP4").writeBytes(ByteArray(800 * 417) { if (it % 417 == 0) -1 else if (it % 417 == 1) -5 else if (it % 417 == 2) -112 else 0 })
        // The Event video holds only zero bytes; it is used solely for listing and filtering.
        File(this, "Event/E.MP4").writeBytes(ByteArray(2_000))
    }
    private val camera = StandInCamera.start(0, sd)
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The activity launches during construction, after the camera is already listening.
     */
    private val activity = launchMain()

    @After
    fun stop() {
        closeMain()
        camera.stop()
    }

    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * Notification permission is granted first, so the Download tap goes straight to starting the
     * service. Play appears only once the file is on the device.
     */
    private fun download(shown: String) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        clickText(activity, "Download")
        assertEquals(DownloadForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Robolectric.buildService(DownloadForegroundService::class.java).create().startCommand(0, 1)
        waitUntil { hasText(activity, "Play") }
        assertTrue(hasText(activity, shown))
    }

    @Test
    fun dashboardConnectsListsDownloadsSharesAndDisconnects() {
        // A three-part address fails validation, and Close has to remove the error text from the
        // screen.
        typeInto(activity, "Camera address", "127.0.0.1:80:1")
        clickText(activity, "Connect")
        assertTrue(hasText(activity, "Invalid camera address format."))
        clickText(activity, "Close")
        assertFalse(hasText(activity, "Invalid camera address format."))
        clickText(activity, "Wi-Fi settings")
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().action)

        connect(activity, camera.port)
        waitUntil { hasText(activity, "A.MP4") && hasText(activity, "E.MP4") }
        // The Emergency filter hides the Normal video; All brings it back before the refresh.
        clickText(activity, "Emergency")
        assertFalse(hasText(activity, "A.MP4"))
        clickText(activity, "All")
        clickText(activity, "Refresh")
        waitUntil { hasText(activity, "A.MP4") }
        download("Completed")

        clickText(activity, "Share")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/mp4", send.type)
        clickText(activity, "Delete")
        // Deleting the local copy also removes its Play control.
        assertFalse(hasText(activity, "Play"))
        clickText(activity, "Disconnect")
        assertTrue(hasText(activity, "Not connected"))
    }

    /**
     * Reads the Selected flag of the first node whose texts contain the label exactly; a missing
     * flag counts as not selected.
     */
    private fun selected(text: String) =
        nodes(activity).first { text in it.texts() }.config.getOrNull(SemanticsProperties.Selected) == true

    private fun backOnDashboard() {
        clickText(activity, "Close")
        assertTrue(hasText(activity, "Camera videos"))
    }

    @Test
    fun settingsChangeAValueAndRecording() {
        connect(activity, camera.port)
        clickText(activity, "Camera settings")
        waitUntil { hasText(activity, "Recording is off.") }
        clickText(activity, "720P60")
        waitUntil { selected("720P60") }
        clickText(activity, "Recording")
        waitUntil { hasText(activity, "Recording is on.") }
        clickText(activity, "Refresh")
        // After a refresh, both the recording state and the chosen resolution come back from the
        // camera as set.
        waitUntil { hasText(activity, "Recording is on.") && selected("720P60") }
        backOnDashboard()
    }

    @Test
    fun livePreviewShowsFramesAndSwitchesChannel() {
        connect(activity, camera.port)
        clickText(activity, "Live preview")
        waitUntil { hasText(activity, "Rear") }
        // The preview is the window's only ImageView; it gets a drawable once the first frame has
        // arrived.
        val image = activity.window.decorView.allViews.filterIsInstance<ImageView>().single()
        waitUntil { image.drawable != null }
        clickText(activity, "Rear")
        waitUntil { selected("Rear") }
        backOnDashboard()
    }

    @Test
    fun playerExportsAClip() {
        connect(activity, camera.port)
        clickText(activity, "Normal")
        download("A.MP4")
        clickText(activity, "Play")
        // The player starts with a 15 s selection from the start of the 20.85 s file.
        waitUntil { hasText(activity, "00:00.0 – 00:15.0 · 15.0 s") }
        val file = (app as DashcamApplication).downloads.let { it.fileFor(it.tasks.value.single())!! }
        // The extractor shadow returns tracks only for paths registered with it, so one video
        // track is added under the downloaded file's canonical path before exporting.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.canonicalPath), MediaFormat.createVideoFormat("video/avc", 64, 36), ByteArray(10))
        clickText(activity, "Export clip")
        assertTrue(hasText(activity, "Clip preparing"))
        // The export service is only recorded as started, so it is created and run by hand.
        Robolectric.buildService(ClipExportService::class.java).create().startCommand(0, 1)
        waitUntil { hasText(activity, "Clip completed") }
        clickText(activity, "Dismiss")
        backOnDashboard()
        // After the player closes, the dashboard lists the exported clip by its length.
        assertTrue(hasText(activity, "15.0 s clip"))
    }

    @Test
    fun diagnosticsRunExportSendAndClear() {
        val reports = ReportServiceStub.start(0)
        // The report endpoint is read from this system property and points at the local stub. The
        // finally block clears it and stops the stub, so later tests never see it.
        System.setProperty("dashcam.reportEndpoint", "http://127.0.0.1:${reports.port}${ReportServiceStub.PATH}")
        try {
            connect(activity, camera.port)
            clickText(activity, "Diagnostics")
            clickText(activity, "Run")
            waitUntil { hasText(activity, "Camera connection verified") }
            assertTrue(hasText(activity, "Pass · Camera protocol"))
            clickText(activity, "Export logs")
            // Exporting logs starts its chooser asynchronously, so the test waits until one has
            // been recorded.
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            @Suppress("DEPRECATION")
            assertEquals("application/json", started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
            clickText(activity, "Send report")
            waitUntil { hasText(activity, "Report ID: ") }
            clickText(activity, "Clear logs")
            // Clearing the logs also removes the shown report ID.
            waitUntil { hasText(activity, "Saved logs cleared.") && !hasText(activity, "Report ID: ") }
            backOnDashboard()
        } finally {
            System.clearProperty("dashcam.reportEndpoint")
            reports.stop()
        }
    }
}

/*
 * Drives clip exports end to end under Robolectric, with the test's App acting as the
 * ClipServiceOwner whose clips the code under test is given. Requests with a bad window are
 * refused before any service starts; a valid one queues ClipExportService, which the test creates
 * and starts by hand, then drives by idling the main looper. The second export uses the hold and
 * running latches to freeze the engine's looper after the copy has begun, so deletion and
 * cancellation are checked while the job is live. The first clip must exist before it becomes the
 * second export's source.
 */
package com.example.dashcam.clip

import android.app.Application
import android.content.Context
import android.media.MediaFormat
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.example.dashcam.waitUntil
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
@Config(application = ClipExportJobTest.App::class)
class ClipExportJobTest {
    class App : Application(), ClipServiceOwner {
        override lateinit var clips: ClipRepository
    }

    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Both the source under RW4 and the RW4-clips folder sit below this directory.
     */
    private val movies = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
    // Under Robolectric every sample reads at time 0, so the copy runs to the track's end.
    private val samples = ByteArray(10) { it.toByte() }
    private var hold: CountDownLatch? = null
    private val running = CountDownLatch(1)

    /** The real engine; while [hold] is closed its looper waits once the copy has started. */
    private val engines = { context: Context, looper: Looper ->
        val engine = createClipEngine(context, looper)
        object : ClipEngine by engine {
            override fun start(source: File, plan: ClipPlan, output: File, listener: ExportListener) {
                engine.start(source, plan, output, listener)
                // postAtFrontOfQueue places the await ahead of anything the engine already posted,
                // so the looper blocks before any further copy step runs.
                hold?.let { gate -> running.countDown(); Handler(looper).postAtFrontOfQueue { gate.await() } }
            }
        }
    }

    private fun source(file: File) = file.also {
        it.parentFile!!.mkdirs()
        if (!it.exists()) it.writeBytes(samples)
        // The track's buffer size makes the engine read the 10 bytes as 3 samples of at most 4.
        val format = MediaFormat.createVideoFormat("video/avc", 640, 480).apply { setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4) }
        // The shadow extractor finds tracks by data source, built here from the canonical path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(it.canonicalPath), format, samples)
    }

    /**
     * Each polling step idles the main looper so posted state updates and the service's stopSelf
     * can run.
     */
    private fun waitFor(condition: () -> Boolean) =
        waitUntil(step = { shadowOf(Looper.getMainLooper()).idle() }, condition = condition)

    private fun partials() = File(movies, "RW4-clips").list()!!.filter { it.endsWith(".part.mp4") }

    @Test
    fun exportListCancelDeleteAndRescan() {
        // The repository starts its service through ClipExportService's companion start function.
        app.clips = ClipRepository(app, engines, ClipExportService.Companion::start)
        val video = source(File(movies, "RW4/A.MP4"))
        assertFalse(app.clips.start(video, -1, 15_000))
        // The repository's error is exactly the planner's message for the same bad arguments.
        assertEquals(runCatching { ClipPlanner.plan(-1, 15_000) }.exceptionOrNull()!!.message, app.clips.state.value.error)
        assertFalse(app.clips.start(video, 0, 0))
        assertEquals(ClipStatus.FAILED, app.clips.state.value.status)
        // Neither rejected request started a service.
        assertNull(shadowOf(app).nextStartedService)

        assertTrue(app.clips.start(video, 0, 15_000))
        assertEquals(ClipExportService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Robolectric only records the start intent, so the service is created and given start id
        // 1 here.
        val service = Robolectric.buildService(ClipExportService::class.java).create().startCommand(0, 1)
        assertEquals("rw4_clip_export", shadowOf(service.get()).lastForegroundNotification.channelId)
        waitFor { app.clips.state.value.status == ClipStatus.COMPLETED && shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        val clip = app.clips.savedClips.value.single()
        // 15,000 is the requested length, carried through ClipPlan's duration.
        assertEquals(15_000L, clip.durationMs)
        assertEquals(File(movies, "RW4-clips"), clip.file.parentFile)
        assertArrayEquals(samples, clip.file.readBytes())
        assertEquals(clip.file, app.clips.fileFor(clip.id))
        // A new repository finds the clip by scanning the folder.
        val reopened = ClipRepository(app)
        // Scanning runs asynchronously, so the test polls until the rescan yields a value equal to
        // the exported clip.
        waitFor { reopened.savedClips.value == listOf(clip) }

        // A clip that is the source of a running export can't be deleted; cancelling leaves no partial.
        hold = CountDownLatch(1)
        assertTrue(app.clips.start(source(clip.file), 0, 15_000))
        val second = Robolectric.buildService(ClipExportService::class.java).create().startCommand(0, 1)
        running.await()
        // Removal is refused while the clip is the source of the running export.
        assertFalse(app.clips.remove(clip.id))
        assertEquals(1, partials().size)
        val cancel = shadowOf(second.get()).lastForegroundNotification.actions[0].actionIntent
        // The first notification action is the cancel; its saved intent is delivered to the same
        // service as start id 2.
        second.withIntent(shadowOf(cancel).savedIntent).startCommand(0, 2)
        // The looper is released only after the cancel has been delivered.
        hold!!.countDown()
        waitFor { app.clips.state.value.let { it.status == ClipStatus.CANCELLED && !it.isActive } }
        assertEquals(emptyList<String>(), partials())
        assertTrue(app.clips.remove(clip.id))
        // After the export ends the clip can be removed, and its file goes too.
        waitFor { app.clips.savedClips.value.isEmpty() && !clip.file.exists() }
    }
}

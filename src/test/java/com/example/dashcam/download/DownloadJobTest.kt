/*
 * Exercises DownloadRepository and DownloadForegroundService against StandInCamera serving a
 * temporary SD folder. An OkHttp interceptor records each Range header and stalls the first
 * response body just past 100,000 bytes until the notification's pause action has been delivered,
 * so the pause lands mid-transfer every time. The test then resumes from the kept bytes, reloads
 * the queue in a new repository, removes a finished task, and checks that a refused foreground
 * start returns false.
 */
package com.example.dashcam.download

import StandInCamera
import android.app.Application
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.example.dashcam.waitUntil
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.RemoteVideo
import com.example.dashcam.model.VideoKind
import com.example.dashcam.network.Rw4Client
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
@Config(application = DownloadJobTest.App::class)
class DownloadJobTest {
    class App : Application(), DownloadServiceOwner {
        override lateinit var downloads: DownloadRepository
    }

    private val sd = Files.createTempDirectory("sd").toFile().apply { File(this, "Normal").mkdirs() }
    /**
     * 400,000 bytes keeps the first download well past the 100,000-byte stall point.
     */
    private val big = ByteArray(400_000) { (it * 7 % 253).toByte() }.also { File(sd, "Normal/B.MP4").writeBytes(it) }
    private val small = ByteArray(3_000) { it.toByte() }.also { File(sd, "Normal/A.MP4").writeBytes(it) }
    private val camera = StandInCamera.start(0, sd)
    private val endpoint = DeviceEndpoint("127.0.0.1", camera.port)
    private val app = RuntimeEnvironment.getApplication() as App

    @After
    fun stop() = camera.stop()

    /**
     * The listed size is the file's real length.
     */
    private fun video(name: String) =
        RemoteVideo(name, "/SD/Normal/$name", name, 0L, 0, VideoKind.NORMAL, "Front", File(sd, "Normal/$name").length())

    /**
     * Throws if no task has that id.
     */
    private fun status(id: String) = app.downloads.tasks.value.first { it.id == id }.status

    private fun waitFor(condition: () -> Boolean) =
        waitUntil(step = { shadowOf(Looper.getMainLooper()).idle() }, condition = condition)

    @Test
    fun queuePauseResumeDeleteAndRestart() {
        // Null entries stand for requests sent without a Range header.
        val ranges = mutableListOf<String?>()
        val reached = CountDownLatch(1)
        val paused = CountDownLatch(1)
        // Holds the first answer after 100 kB until the notification's pause action has run.
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            ranges += chain.request().header("Range")
            val response = chain.proceed(chain.request())
            // After the add, only the very first request has size 1, so later downloads pass
            // through untouched.
            if (ranges.size > 1) return@addInterceptor response
            val body = response.body!!
            val held = object : ForwardingSource(body.source()) {
                var read = 0L
                override fun read(sink: Buffer, byteCount: Long) = super.read(sink, byteCount).also {
                    read += it
                    // The count check makes the stall happen once: the first time the running
                    // total passes 100,000, reached opens and this thread blocks on paused.
                    if (read > 100_000 && reached.count > 0) {
                        reached.countDown()
                        paused.await()
                    }
                }
            }
            // The original content type and length are kept so the download sees the same headers.
            response.newBuilder().body(held.buffer().asResponseBody(body.contentType(), body.contentLength())).build()
        }.build()
        app.downloads = DownloadRepository(app, Rw4Client(http))
        val first = app.downloads.enqueue(endpoint, video("B.MP4"))
        val second = app.downloads.enqueue(endpoint, video("A.MP4"))
        assertTrue(DownloadForegroundService.start(app))
        val service = Robolectric.buildService(DownloadForegroundService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("rw4_video_downloads", notification.channelId)

        reached.await()
        // The pause action is delivered while the transfer is held, as start id 2.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        // Releasing paused lets the held read return, after the pause has already been requested.
        paused.countDown()
        // With B paused the queue moves on and A completes.
        waitFor { status(first) == DownloadStatus.PAUSED && status(second) == DownloadStatus.COMPLETED }
        val kept = app.downloads.tasks.value[0].bytesDone
        // For example, the kept count is above 100,000 because that much was read before the
        // stall, and below 400,000 because B stopped unfinished.
        assertTrue(kept in 100_001 until big.size)
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()

        app.downloads.resume(first)
        // The first service instance was destroyed, so a new one is created for the resumed task.
        Robolectric.buildService(DownloadForegroundService::class.java).create().startCommand(0, 1)
        waitFor { status(first) == DownloadStatus.COMPLETED }
        // The resumed request asks from the kept offset, so the saved bytes are reused.
        assertEquals("bytes=$kept-", ranges.last())
        val file = app.downloads.fileFor(app.downloads.tasks.value[0])!!
        // Downloads are saved as RW4/<task id>_<name> under the Movies directory.
        assertEquals(File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "RW4/${first}_B.MP4"), file)
        assertArrayEquals(big, file.readBytes())
        val smallFile = app.downloads.fileFor(app.downloads.tasks.value[1])!!
        assertArrayEquals(small, smallFile.readBytes())

        // A new repository loads the saved queue asynchronously, so the test polls for both
        // completed tasks.
        waitFor { DownloadRepository(app, Rw4Client(http)).tasks.value.count { it.status == DownloadStatus.COMPLETED } == 2 }
        app.downloads.remove(second)
        assertFalse(smallFile.exists())

        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent?): ComponentName? = throw IllegalStateException("Not allowed")
        }
        // start reports false instead of throwing when startForegroundService throws
        // IllegalStateException.
        assertFalse(DownloadForegroundService.start(refusing))
    }
}

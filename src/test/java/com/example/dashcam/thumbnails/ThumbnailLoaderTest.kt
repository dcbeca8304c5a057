/*
 * Checks ThumbnailLoader, which fetches remote thumbnails through the supplied call factory and
 * local frames through MediaMetadataRetriever. Every HTTP request passes the counting interceptor,
 * so the test proves concurrent loads share one request, results are cached, failures are
 * remembered in loader.failures until FAILURE_TTL_NANOS has passed, and sources of any generation
 * but 2 never reach the network.
 */
package com.example.dashcam.thumbnails

import StandInCamera
import android.graphics.Bitmap
import android.os.Environment
import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.network.Rw4Client
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ThumbnailLoaderTest {
    private val sd = Files.createTempDirectory("sd").toFile().apply {
        File(this, "Normal").mkdirs()
        File(this, "Normal/A.MP4").writeBytes(ByteArray(5_000) { it.toByte() })
    }
    private val camera = StandInCamera.start(0, sd)
    private val endpoint = DeviceEndpoint("127.0.0.1", camera.port)
    private val requests = AtomicInteger()
    /**
     * Each request increments the counter before it proceeds.
     */
    private val client = Rw4Client(OkHttpClient.Builder().addInterceptor { requests.incrementAndGet(); it.proceed(it.request()) }.build())
    private val context = RuntimeEnvironment.getApplication()
    private val loader = ThumbnailLoader(
        context,
        remoteCall = { source, path -> client.newThumbnailCall(source.endpoint, path, source.generation) },
        isCurrent = { it.generation == 2L },
    )

    @After
    fun stop() = camera.stop()

    private fun remote(generation: Long, preview: String, protocol: CameraProtocol) =
        ThumbnailSource.Remote(endpoint, "/SD/Normal/A.MP4", 0, generation, preview, protocol)

    @Test
    fun remoteLoadsAreSharedCachedAndFailuresWait() = runBlocking {
        val source = remote(2L, "/thumb/Normal/A.MP4", CameraProtocol.MSTAR)
        // Both loads run on the one runBlocking thread and get the same bitmap object.
        val (first, second) = listOf(async { loader.load(source) }, async { loader.load(source) }).awaitAll()
        assertSame(first, second)
        // 160x90 is the size of the camera's thumbnail.
        assertEquals(160 to 90, first!!.width to first.height)
        assertSame(first, loader.load(source))
        // One request served both loads and the cached third.
        assertEquals(1, requests.get())

        // The video itself is no JPEG: null, and not asked again until the failure time has passed.
        val notJpeg = remote(2L, "/SD/Normal/A.MP4", CameraProtocol.NOVATEK)
        assertNull(loader.load(notJpeg))
        // The second null comes from the failure record, without a new request.
        assertNull(loader.load(notJpeg))
        assertEquals(2, requests.get())
        // Back-dating the failure by one TTL makes it expired, so the next load asks again and the
        // count reaches 3.
        loader.failures.put(loader.key(notJpeg), System.nanoTime() - ThumbnailLoader.FAILURE_TTL_NANOS)
        assertNull(loader.load(notJpeg))
        assertEquals(3, requests.get())

        // Generation 1 fails isCurrent, so the load returns null without a request.
        assertNull(loader.load(remote(1L, "/thumb/Normal/A.MP4", CameraProtocol.MSTAR)))
        assertEquals(3, requests.get())
    }

    @Test
    fun localFileFrameComesFromTheRetriever() = runBlocking {
        // The file sits where downloads are saved, under RW4 in Movies.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "RW4/x_A.MP4")
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(10) { 1 })
        val frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)
        // Registers a 320x180 frame at time 0 for the file's canonical path.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(file.canonicalPath), 0, 320, 180, frame)
        // The local frame keeps its 320x180 size.
        assertEquals(320 to 180, loader.load(ThumbnailSource.Local(file))!!.let { it.width to it.height })
    }
}

/*
 * Produces small thumbnail bitmaps for dashcam recordings, either from a preview JPEG fetched from
 * the camera over HTTP or from the first sync frame of a local video file, and fits them within
 * 320x180. load moves to the IO dispatcher and calls loadSource. loadSource checks a byte-sized
 * bitmap cache and a recent-failure cache, then joins or starts one shared deferred per key on the
 * loader's own scope. The cache, the failure times and the flight map are all read and changed
 * under lock. Remote fetches run at most two at a time, local frame grabs one at a time, and a
 * remote source is dropped once its generation stops matching the camera connection.
 */
package com.example.dashcam.thumbnails

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Environment
import android.util.LruCache
import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.network.NetworkRoute
import com.example.dashcam.network.Rw4Client
import com.example.dashcam.network.Rw4Urls
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.Call

/**
 * remoteCall builds the HTTP call for a source and its resolved preview path; isCurrent reports
 * whether a remote source's generation still holds, and it is checked both before the call and
 * again before decoding.
 */
class ThumbnailLoader internal constructor(
    context: Context,
    private val remoteCall: (ThumbnailSource.Remote, String) -> Call,
    internal val isCurrent: (ThumbnailSource.Remote) -> Boolean,
) {
    /**
     * A call is built only while the client's verified generation for the endpoint equals the
     * source's; otherwise the IOException reaches the flight, which records it as a failure.
     */
    constructor(context: Context, client: Rw4Client, route: NetworkRoute) : this(
        context = context,
        remoteCall = { source, path ->
            if (client.requireVerifiedGeneration(source.endpoint) != source.generation) throw IOException("Camera connection changed.")
            client.newThumbnailCall(source.endpoint, path, source.generation)
        },
        isCurrent = { source ->
            try {
                client.requireVerifiedGeneration(source.endpoint) == source.generation
            } catch (e: Exception) {
                // Any error from the check counts as stale, so remote() returns null without
                // building a call.
                false
            }
        },
    )

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed or cancelled flight from cancelling the others; flights
     * belong to this scope, not to the callers awaiting them.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val remotePermits = Semaphore(2)
    internal val localPermits = Semaphore(1)
    internal val lock = Any()
    // Sized by bitmap bytes so the cache stays within MAX_CACHE_BYTES
    internal val memory = object : LruCache<String, Bitmap>(MAX_CACHE_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    /**
     * Maps a key to the System.nanoTime of its last failed load, holding at most 128 keys.
     */
    internal val failures = LruCache<String, Long>(128)
    internal val flights = mutableMapOf<String, Flight>()

    suspend fun load(source: ThumbnailSource): Bitmap? = withContext(Dispatchers.IO) { loadSource(source, this@ThumbnailLoader) }

    /**
     * A remote key includes the generation, so after a reconnect the old cache entries are no
     * longer hit. A local key includes length and lastModified, so a rewritten file gets a fresh
     * key. A null key means loadSource returns null at once.
     */
    internal fun key(source: ThumbnailSource) = when (source) {
        is ThumbnailSource.Remote -> previewPath(source)?.let {
            "remote:${source.generation}:${source.endpoint.host}:${source.endpoint.port}:${source.type}:${source.path}:${source.previewPath}:${source.protocol}"
        }
        is ThumbnailSource.Local -> runCatching {
            source.file.canonicalFile.let {
                if (allowedLocal(it) && it.isFile && it.length() > 0) "local:${it.path}:${it.length()}:${it.lastModified()}" else null
            }
        }.getOrNull()
    }

    internal suspend fun remote(source: ThumbnailSource.Remote): Bitmap? {
        if (!isCurrent(source)) return null
        val path = previewPath(source) ?: return null
        val call = remoteCall(source, path)
        // OkHttp's call timeout covers the whole call, body read included.
        call.timeout().timeout(5, TimeUnit.SECONDS)
        // coroutineScope gives remoteFetch a scope for the watcher that cancels the call.
        return coroutineScope { remoteFetch(call, this@ThumbnailLoader, source) }
    }

    /**
     * Cache first, then a failure younger than FAILURE_TTL_NANOS (null without loading), then one
     * flight per key shared by every caller; the last caller to leave cancels an unfinished flight.
     */
    internal suspend fun loadSource(source: ThumbnailSource, loader: ThumbnailLoader): Bitmap? {
        val key = loader.key(source) ?: return null
        val flight = synchronized(loader.lock) {
            // A return inside the inline synchronized block returns from loadSource itself, with
            // the lock released.
            loader.memory.get(key)?.let { return it }
            val failedAt = loader.failures.get(key)
            // Example: a load fails at time t. A request 10 s later gets null, and one after 30 s
            // starts a new flight.
            if (failedAt != null && System.nanoTime() - failedAt < FAILURE_TTL_NANOS) return null
            // A second caller for the same key joins the running flight instead of starting
            // another; users counts the callers waiting on it.
            loader.flights.getOrPut(key) {
                Flight(
                    loader.scope.async {
                        val bitmap = try {
                            when (source) {
                                is ThumbnailSource.Remote -> loader.remote(source)
                                is ThumbnailSource.Local -> loader.localPermits.withPermit { loader.local(source.file) }
                            }
                        } catch (e: Exception) {
                            // Cancellation is rethrown so a cancelled flight is not stored as a
                            // failure.
                            if (e is CancellationException) throw e
                            null
                        }
                        // A cancelled flight records neither a bitmap nor a failure.
                        ensureActive()
                        synchronized(loader.lock) {
                            loader.flights.remove(key)
                            if (bitmap != null) loader.memory.put(key, bitmap) else loader.failures.put(key, System.nanoTime())
                        }
                        bitmap
                    },
                )
            }.also { it.users++ }
        }
        try {
            return flight.job.await()
        } finally {
            synchronized(loader.lock) {
                // Example: with two waiters, the first to leave drops users to 1 and the flight
                // keeps running; when the second leaves before it finishes, it is cancelled. A
                // finished flight has already removed itself.
                if (--flight.users == 0 && flight.job.isActive) {
                    flight.job.cancel()
                    // The identity check leaves alone any other flight now stored under this key.
                    if (loader.flights[key] === flight) loader.flights.remove(key)
                }
            }
        }
    }

    /**
     * Runs [call] under a remote permit and cancels it when the load is cancelled. A failed answer,
     * one over MAX_JPEG_BYTES, one that is not a JPEG, or a source that went stale meanwhile gives
     * null.
     */
    internal suspend fun CoroutineScope.remoteFetch(call: Call, loader: ThumbnailLoader, source: ThumbnailSource.Remote): Bitmap? =
        loader.remotePermits.withPermit {
            // UNDISPATCHED starts the watcher right away, so it is already waiting before execute
            // blocks; cancelling the scope then cancels the call, which unblocks execute.
            val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    awaitCancellation()
                } finally {
                    call.cancel()
                }
            }
            try {
                call.execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) return@withPermit null
                    val input = body.source()
                    // request() is true only when the body holds more than MAX_JPEG_BYTES.
                    if (input.request(MAX_JPEG_BYTES + 1)) return@withPermit null
                    // Since request() returned false, the source is exhausted and the buffer holds
                    // the whole body of at most MAX_JPEG_BYTES.
                    val bytes = input.buffer.readByteArray()
                    if (loader.isCurrent(source)) loader.decodeJpeg(bytes) else null
                }
            } finally {
                // Cancelling the watcher on a normal exit lets coroutineScope complete; its
                // finally then cancels a call that has already finished.
                watcher.cancel()
            }
        }

    private fun previewPath(source: ThumbnailSource.Remote): String? {
        // Without an explicit previewPath, the path is derived from the recording path and type.
        val value = source.previewPath ?: return ThumbnailPaths.jpegPath(source.path, source.type)
        // For NOVATEK, any validated path is used as is, whatever its extension.
        if (source.protocol == CameraProtocol.NOVATEK) return Rw4Urls.validatePath(value).let { value }
        // Only the file part after the query prefix is passed to validatePath; the full value is
        // returned.
        if (source.protocol == CameraProtocol.YIZHI && value.startsWith("/app/getthumbnail?file=")) {
            Rw4Urls.validatePath(value.removePrefix("/app/getthumbnail?file="))
            return value
        }
        Rw4Urls.validatePath(value)
        if (source.protocol == CameraProtocol.MSTAR && value.startsWith("/thumb/")) return value
        // Any other path must end in .THM, .jpg or .jpeg, ignoring case, or the source yields no
        // key.
        return value.takeIf { it.endsWith(".THM", true) || it.endsWith(".jpg", true) || it.endsWith(".jpeg", true) }
    }

    internal fun decodeJpeg(bytes: ByteArray): Bitmap? {
        // Must start with the JPEG SOI marker
        if (bytes.size < 3 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte() || bytes[2] != 0xFF.toByte()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The product is taken in Long so large dimensions cannot overflow Int before the pixel
        // limit check.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth.toLong() * bounds.outHeight > MAX_IMAGE_PIXELS) return null
        var sample = 1
        // Example: 1920x1080 gives sample 1, then 2 (960 > 640), then 4 (480 ≤ 640 and 270 ≤ 360),
        // so it decodes at 480x270 and scale() brings it to 320x180.
        while (bounds.outWidth / sample > WIDTH * 2 || bounds.outHeight / sample > HEIGHT * 2) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        return scale(bitmap)
    }

    internal suspend fun local(file: File): Bitmap? {
        val canonical = file.canonicalFile
        if (!allowedLocal(canonical) || !canonical.isFile) return null
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(canonical.path)
            // Checks between the blocking retriever steps so a cancelled flight stops before doing
            // more work.
            currentCoroutineContext().ensureActive()
            // On API 27 and later the retriever returns a frame scaled to fit 320x180; older
            // versions return a full frame, which scale() shrinks.
            val frame: Bitmap = if (Build.VERSION.SDK_INT >= 27) {
                retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, WIDTH, HEIGHT)
            } else {
                retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } ?: return null
            currentCoroutineContext().ensureActive()
            return scale(frame)
        } finally {
            retriever.release()
        }
    }

    /**
     * Expects a canonical file. Partial downloads are rejected, and the file must lie strictly
     * inside one of the two Movies roots.
     */
    private fun allowedLocal(file: File): Boolean {
        if (file.name.endsWith(".part") || file.name.endsWith(".part.mp4")) return false
        val roots = listOfNotNull(
            appContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
            File(appContext.filesDir, "Movies"),
        )
        // Adding the separator stops a sibling such as Movies2 from matching the Movies root.
        return roots.any { file.path.startsWith(it.canonicalPath + File.separator) }
    }

    private fun scale(bitmap: Bitmap): Bitmap {
        // The factor is capped at 1, so images are never enlarged; for example 640x360 gives 0.5
        // and becomes 320x180.
        val factor = minOf(WIDTH / bitmap.width.toFloat(), HEIGHT / bitmap.height.toFloat(), 1f)
        if (factor >= 1f) return bitmap
        // coerceAtLeast(1) keeps a very thin image at least one pixel wide or tall, and the source
        // bitmap is recycled once a new one replaces it.
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * factor).toInt().coerceAtLeast(1), (bitmap.height * factor).toInt().coerceAtLeast(1), true)
            .also { if (it != bitmap) bitmap.recycle() }
    }

    /**
     * users is changed only under lock and counts the callers awaiting job.
     */
    internal data class Flight(val job: Deferred<Bitmap?>, var users: Int = 0)

    companion object {
        private const val WIDTH = 320
        private const val HEIGHT = 180
        /**
         * At 4 bytes per pixel a 320x180 thumbnail takes 230,400 bytes, so about 36 fit in 8 MiB.
         */
        private const val MAX_CACHE_BYTES = 8 * 1024 * 1024
        private const val MAX_JPEG_BYTES = 2L * 1024 * 1024
        private const val MAX_IMAGE_PIXELS = 50_000_000L
        internal val FAILURE_TTL_NANOS = TimeUnit.SECONDS.toNanos(30)
    }
}

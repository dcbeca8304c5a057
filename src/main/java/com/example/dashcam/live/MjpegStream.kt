/*
 * Streams MJPEG frames from an OkHttp call, decodes each one off the main thread into a
 * downsampled bitmap, and shows it in an ImageView. start closes any earlier stream, takes a fresh
 * revision token and launches an IO job. That job runs a child that cancels the call, a stall
 * watchdog and a frame-reading loop. close bumps the revision, so every token check in the old job
 * fails. A bitmap becomes owned by displayed only on the main thread, and the reader recycles any
 * bitmap it could not hand over. Errors go through fail, which reports at most once per start and
 * only while that start's token is current.
 */
package com.example.dashcam.live

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.ImageView
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Response

/**
 * Plays one MJPEG live preview stream into an [ImageView].
 *
 * A revision token is checked at every asynchronous boundary, so superseded
 * calls, responses, jobs and bitmaps are released, and only failures of the
 * active stream are reported.
 */
class MjpegStream(
    private val view: ImageView,
    private val onFirstFrame: () -> Unit,
    private val onFailure: (String) -> Unit
) {
    /**
     * Posts to the main looper; onMain uses it when called from another thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each start and close increments this, and every asynchronous step compares its captured
     * token so that work from a superseded stream stops without touching the view or reporting.
     */
    private val revision = AtomicLong()
    private var job: Job? = null
    private var activeCall: Call? = null
    private var activeResponse: AtomicReference<Response?>? = null
    /**
     * Only read or written on the main thread, in the publish block and in close's action, and
     * recycled when replaced or cleared.
     */
    private var displayed: Bitmap? = null

    @Synchronized
    fun start(call: Call, scope: CoroutineScope) {
        // This increments the revision before the increment below. If called off the main thread,
        // close's queued clear action later sees the newer token and skips, so the old bitmap
        // stays until the first new frame replaces and recycles it.
        close()
        val token = revision.incrementAndGet()
        activeCall = call
        val activeResponse = AtomicReference<Response?>(null)
        this.activeResponse = activeResponse
        // Set once by fail; it stops both the watchdog and the reader loop for this stream.
        val terminal = AtomicBoolean(false)
        // Initialised at launch, so the stall window also covers connecting and waiting for the
        // first frame.
        val lastFrameAt = AtomicLong(SystemClock.elapsedRealtime())
        val firstFrame = AtomicBoolean(false)

        val streamJob = scope.launch(Dispatchers.IO) {
            coroutineScope {
                // Started UNDISPATCHED so its finally is registered before the blocking execute;
                // cancelling this scope then cancels the call, which unblocks a read stuck in
                // execute or nextFrame; the reader closes the response itself.
                val callCanceller = launch(
                    Dispatchers.IO,
                    start = CoroutineStart.UNDISPATCHED
                ) {
                    try {
                        awaitCancellation()
                    } finally {
                        call.cancel()
                    }
                }
                // Polls every 250 ms. lastFrameAt only advances when a frame is published, so 15 s
                // without a shown frame fails the stream, even if undecodable frames keep
                // arriving.
                val watchdog = launch(Dispatchers.Default) {
                    while (isActive && revision.get() == token && !terminal.get()) {
                        delay(250)
                        if (SystemClock.elapsedRealtime() - lastFrameAt.get() >= 15000L) {
                            fail(
                                token = token,
                                terminal = terminal,
                                call = call,
                                activeResponse = activeResponse,
                                message = if (firstFrame.get()) {
                                    "The camera stopped sending live frames. Retry live preview."
                                } else {
                                    "No live video was received. Retry live preview."
                                }
                            )
                        }
                    }
                }
                try {
                    call.execute().use { response ->
                        activeResponse.set(response)
                        if (!response.isSuccessful) {
                            throw IOException("The camera live stream is unavailable. Retry live preview.")
                        }
                        val body = response.body ?: throw IOException(
                            "The camera returned an empty live stream."
                        )
                        val reader = MjpegFrameReader(body.byteStream())
                        // Counts consecutive undecodable frames; the fifth in a row fails the
                        // stream, and any good frame resets the count.
                        var unreadableFrames = 0
                        while (
                            isActive &&
                            revision.get() == token &&
                            !terminal.get()
                        ) {
                            // A null frame is treated as the end of the stream.
                            val frame = reader.nextFrame() ?: throw IOException(
                                "The camera closed its live stream. Retry live preview."
                            )
                            val bitmap = decodeFrame(frame)
                            if (bitmap == null) {
                                if (++unreadableFrames >= 5) {
                                    throw IOException(
                                        "The camera returned invalid live frames. Retry live preview."
                                    )
                                }
                                continue
                            }
                            unreadableFrames = 0
                            var ownershipTransferred = false
                            try {
                                // The loop runs on IO, so this dispatches to the main thread and
                                // suspends until the publish check has run.
                                withContext(Dispatchers.Main.immediate) {
                                    // Final ownership check immediately before publishing.
                                    if (
                                        revision.get() == token &&
                                        !terminal.get() &&
                                        isActive
                                    ) {
                                        val previous = displayed
                                        // Set before publishing so the finally below does not
                                        // recycle a bitmap that displayed now owns.
                                        ownershipTransferred = true
                                        displayed = bitmap
                                        view.setImageBitmap(bitmap)
                                        // Guards against recycling the bitmap that has just been
                                        // shown.
                                        if (previous !== bitmap) {
                                            previous?.takeIf { !it.isRecycled }?.recycle()
                                        }
                                        lastFrameAt.set(SystemClock.elapsedRealtime())
                                        if (firstFrame.compareAndSet(false, true)) {
                                            onFirstFrame()
                                        }
                                    }
                                }
                            } finally {
                                // A bitmap that was not published is recycled here. That happens
                                // when the token went stale, the stream turned terminal, or the
                                // switch to main was cancelled.
                                if (!ownershipTransferred && !bitmap.isRecycled) {
                                    bitmap.recycle()
                                }
                            }
                        }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    fail(
                        token = token,
                        terminal = terminal,
                        call = call,
                        activeResponse = activeResponse,
                        message = "The camera live stream was interrupted. Retry live preview."
                    )
                } finally {
                    // getAndSet(null) makes this path and invokeOnCompletion close the response at
                    // most once between them.
                    activeResponse.getAndSet(null)?.close()
                    call.cancel()
                    // NonCancellable lets the joins finish even though this coroutine may already
                    // be cancelled.
                    withContext(NonCancellable) {
                        watchdog.cancelAndJoin()
                        callCanceller.cancelAndJoin()
                    }
                }
            }
        }
        // Also runs if the job is cancelled before its body starts, so the call is still cancelled
        // and any stored response closed.
        streamJob.invokeOnCompletion {
            call.cancel()
            activeResponse.getAndSet(null)?.close()
        }
        job = streamJob
    }

    @Synchronized
    fun close() {
        // Invalidates the running stream's token before cancelling its call and job.
        val token = revision.incrementAndGet()
        activeCall?.cancel()
        activeCall = null
        activeResponse = null
        job?.cancel()
        job = null
        onMain {
            // Skips if a later start or close happened first, leaving the view to the newer
            // stream.
            if (revision.get() != token) return@onMain
            view.setImageDrawable(null)
            displayed?.takeIf { !it.isRecycled }?.recycle()
            displayed = null
        }
    }

    private fun fail(
        token: Long,
        terminal: AtomicBoolean,
        call: Call,
        activeResponse: AtomicReference<Response?>,
        message: String
    ) {
        // Only the first failure for the current token proceeds.
        if (revision.get() != token || !terminal.compareAndSet(false, true)) return
        call.cancel()
        onMain {
            // Checked again because close or start may run before this posted action does.
            if (revision.get() == token) onFailure(message)
        }
    }

    private fun onMain(action: () -> Unit) {
        // Runs inline on the main thread, otherwise posts.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else main.post(action)
    }

    private fun decodeFrame(bytes: ByteArray): Bitmap? {
        // A bounds-only decode reads the dimensions without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Rejects unknown sizes and images of more than 8,000,000 pixels.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
            bounds.outWidth.toLong() * bounds.outHeight.toLong() > MAX_PIXELS
        ) return null
        // Doubles the sample size until the rounded-up dimensions fit 1280×720. For example,
        // 1920×1080 fails at 1 and fits at 2 as 960×540, and 4000×2000 needs 4, giving 1000×500.
        var sample = 1
        while (
            (bounds.outWidth + sample - 1) / sample > MAX_WIDTH ||
            (bounds.outHeight + sample - 1) / sample > MAX_HEIGHT
        ) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            // RGB_565 uses two bytes per pixel and has no alpha.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    private companion object {
        const val MAX_WIDTH = 1280
        const val MAX_HEIGHT = 720
        const val MAX_PIXELS = 8_000_000L
    }
}

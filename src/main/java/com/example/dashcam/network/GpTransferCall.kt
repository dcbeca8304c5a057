/*
 * Adapts a suspend fetch of a file into a single-use OkHttp Call whose 200 response streams that
 * file. execute() runs perform() on the caller's thread, while enqueue() runs it on a shared
 * daemon pool. perform() blocks on fetch, then wraps the file in a source that refuses reads after
 * cancellation and deletes the file when closed. cancel() may arrive from another thread at any
 * moment, so it flips cancelled, cancels the running coroutine Job and closes any published body.
 * perform() re-checks the flag after each step to catch cancels that slip in between.
 */
package com.example.dashcam.network

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Timeout
import okio.buffer
import okio.source

/** An OkHttp call that serves a fetched GP file as an HTTP response. */
internal class GpTransferCall(
    private val url: HttpUrl,
    private val thumbnail: Boolean,
    private val fetch: suspend () -> File,
) : Call {
    private val executed = AtomicBoolean(false)
    private val cancelled = AtomicBoolean(false)
    private val job = AtomicReference<Job?>()
    private val body = AtomicReference<ResponseBody?>()
    private val timeout = Timeout()

    override fun request(): Request = Request.Builder().url(url).build()

    override fun execute(): Response {
        // A Call runs once; a second execute or enqueue fails with IllegalStateException from
        // check.
        check(executed.compareAndSet(false, true)) { "Already executed" }
        return perform()
    }

    override fun enqueue(responseCallback: Callback) {
        check(executed.compareAndSet(false, true)) { "Already executed" }
        executor.execute {
            val response = try {
                perform()
            } catch (error: Exception) {
                // Non-IO failures are wrapped so onFailure always receives an IOException.
                responseCallback.onFailure(this, error as? IOException ?: IOException("The GP transfer failed.", error))
                return@execute
            }
            responseCallback.onResponse(this, response)
        }
    }

    override fun cancel() {
        cancelled.set(true)
        job.get()?.cancel(CancellationException("Cancelled"))
        body.get()?.close()
    }

    override fun isExecuted(): Boolean = executed.get()
    override fun isCanceled(): Boolean = cancelled.get()
    override fun timeout(): Timeout = timeout
    /**
     * The clone shares url, thumbnail and fetch but gets fresh flags, so it can run even after
     * this call was cancelled.
     */
    override fun clone(): Call = GpTransferCall(url, thumbnail, fetch)

    private fun perform(): Response {
        if (cancelled.get()) throw IOException("Cancelled")
        val file = try {
            runBlocking {
                // Publishes the running Job so cancel() can stop fetch; the flag check that
                // follows covers a cancel that came before the Job was visible.
                job.set(coroutineContext[Job])
                if (cancelled.get()) throw CancellationException("Cancelled")
                fetch()
            }
        } catch (error: CancellationException) {
            // Coroutine cancellation surfaces to OkHttp callers as an IOException.
            throw IOException("Cancelled", error)
        } finally {
            // Cleared so a late cancel() does not target a finished Job.
            job.set(null)
        }
        if (cancelled.get()) {
            // The fetched file will not be handed out, so it is removed here.
            file.delete()
            throw IOException("Cancelled")
        }
        // Captured once before streaming and reused for both contentLength and the Content-Length
        // header.
        val length = file.length()
        val source = object : ForwardingSource(file.source()) {
            override fun read(sink: Buffer, byteCount: Long): Long {
                if (cancelled.get()) throw IOException("Cancelled")
                return super.read(sink, byteCount)
            }

            override fun close() {
                try {
                    super.close()
                } finally {
                    // Closing the body, whether by the consumer or by cancel(), deletes the
                    // fetched file.
                    file.delete()
                }
            }
        }.buffer()
        val responseBody = object : ResponseBody() {
            override fun contentType(): MediaType = (if (thumbnail) "image/jpeg" else "application/octet-stream").toMediaType()
            override fun contentLength(): Long = length
            override fun source(): BufferedSource = source
        }
        body.set(responseBody)
        // Covers a cancel() that ran before body was set and so could not close it.
        if (cancelled.get()) {
            responseBody.close()
            throw IOException("Cancelled")
        }
        return Response.Builder()
            .request(request())
            .protocol(Protocol.HTTP_1_1)
            .code(200)
            .message("OK")
            .header("Content-Length", responseBody.contentLength().toString())
            .body(responseBody)
            .build()
    }

    private companion object {
        /**
         * The cached pool reuses idle threads; daemon threads let the JVM exit with transfers
         * still pending.
         */
        val executor: ExecutorService = Executors.newCachedThreadPool { task -> Thread(task, "gp-transfer").apply { isDaemon = true } }
    }
}

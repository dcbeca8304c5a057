/*
 * Downloads one file over HTTP into a part file on disk, resuming from the part file's current
 * length and retrying transient failures after a doubling delay. download runs the retry loop and
 * keeps the latest total size reported through progress. It hands each try to attempt, which
 * requests bytes from the local length, checks the status, encoding and Content-Range against the
 * file and the expected size, then streams the body to disk. Pausing, through isPaused or thread
 * interruption, surfaces as PausedException at each checkpoint. ProtocolException ends the loop at
 * once, while other IOExceptions are retried; onCall receives each live Call and then null when
 * that try ends.
 */
package com.example.dashcam.download

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import okhttp3.Call

/**
 * backoff is called with waits of at most 100 milliseconds each and defaults to Thread.sleep.
 */
class ResumableTransfer(
    private val maxAttempts: Int = 3,
    private val backoff: (Long) -> Unit = { Thread.sleep(it) },
) {
    // Marks failures that retrying cannot fix, so download rethrows it without another attempt.
    class ProtocolException(message: String) : IOException(message)
    // Extends InterruptedIOException, so it is an IOException and reaches the same catch block as
    // network errors.
    class PausedException : InterruptedIOException("Download paused.")

    data class Result(val length: Long)

    fun download(
        part: File,
        expectedLength: Long?,
        newCall: (resumeFrom: Long) -> Call,
        isPaused: () -> Boolean = { false },
        onCall: (Call?) -> Unit = {},
        onProgress: (Long, Long?) -> Unit = { _, _ -> },
    ): Result {
        require(maxAttempts > 0)
        require(expectedLength == null || expectedLength >= 0L)

        part.parentFile?.mkdirs()
        if (!part.exists()) part.createNewFile()
        var knownLength = expectedLength
        var lastError: Throwable? = null

        for (retry in 0 until maxAttempts) {
            checkPaused(isPaused)
            if (retry > 0) {
                // The wait doubles per retry: retry 1 waits 500 ms, retry 2 waits 1000 ms, retry 3
                // waits 2000 ms, slept in 100 ms chunks so a pause is noticed within one chunk.
                var remaining = 500L shl (retry - 1)
                while (remaining > 0) {
                    checkPaused(isPaused)
                    val chunk = minOf(remaining, 100L)
                    backoff(chunk)
                    remaining -= chunk
                }
            }
            try {
                // A total learned here becomes the expected length for the next try, so a file
                // that changes size between tries is rejected.
                return attempt(part, knownLength, newCall, isPaused, onCall) { received, total ->
                    if (total != null) knownLength = total
                    onProgress(received, total)
                }
            } catch (e: IOException) {
                // Any IOException raised while paused, such as one from a cancelled call, is
                // reported as a pause rather than a failure.
                if (isPaused() || e is PausedException) throw PausedException()
                if (e is ProtocolException) throw e
                lastError = e
            } finally {
                // Also runs after a successful return.
                onCall(null)
            }
        }
        throw lastError ?: IOException("Download failed.")
    }

    private fun attempt(
        part: File,
        expectedLength: Long?,
        newCall: (Long) -> Call,
        isPaused: () -> Boolean,
        onCall: (Call?) -> Unit,
        onProgress: (Long, Long?) -> Unit,
    ): Result {
        // The local length is the resume offset; a new or empty file requests from byte 0.
        val initiallyDownloaded = if (part.exists()) part.length() else 0L
        val call = newCall(initiallyDownloaded)
        onCall(call)
        checkPaused(isPaused)
        call.execute().use { response ->
            if (response.code == 416) {
                val total = UNSATISFIED.matchEntire(response.header("Content-Range").orEmpty())
                    ?.groupValues?.get(1)?.toLongOrNull()
                if (total == null || initiallyDownloaded != total || expectedLength != null && total != expectedLength) {
                    throw ProtocolException("The dashcam rejected resume because the file size changed. Add the download again.")
                }
                onProgress(total, total)
                return Result(total)
            }
            if (response.code != 200 && response.code != 206) {
                // These statuses stay plain IOExceptions so download retries them; every other
                // status is final.
                if (response.code in 500..599 || response.code == 408 || response.code == 429) {
                    throw IOException("The dashcam is temporarily unavailable (HTTP ${response.code}).")
                }
                throw ProtocolException("The dashcam returned HTTP ${response.code}.")
            }

            val encoding = response.header("Content-Encoding")
            // Compressed bytes would not line up with file offsets, so only an absent or identity
            // encoding is accepted.
            if (encoding != null && !encoding.equals("identity", ignoreCase = true)) {
                throw ProtocolException("The dashcam returned an unsupported compressed download.")
            }
            val body = response.body ?: throw IOException("The dashcam returned an empty response.")
            // OkHttp reports an unknown length as -1, which becomes null.
            val contentLength = body.contentLength().takeIf { it >= 0L }
            val resume = response.code == 206
            val resumeFrom: Long
            val expectedGrowth: Long?
            val totalLength: Long?
            if (resume) {
                val match = RANGE.matchEntire(response.header("Content-Range").orEmpty())
                    ?: throw ProtocolException("The resume response has no valid Content-Range.")
                resumeFrom = match.groupValues[1].toLongOrNull()
                    ?: throw ProtocolException("Invalid resume start position.")
                val last = match.groupValues[2].toLongOrNull()
                    ?: throw ProtocolException("Invalid resume end position.")
                val totalText = match.groupValues[3]
                val declaredTotal = if (totalText == "*") null else totalText.toLongOrNull()
                if (totalText != "*" && declaredTotal == null) {
                    throw ProtocolException("The resume response has an invalid total size.")
                }
                // The range must start exactly at the local length. For example, local 1000 with
                // bytes 1000-1999/5000 gives expectedGrowth 1000 and totalLength 5000. Rejecting
                // last == Long.MAX_VALUE keeps last - resumeFrom + 1 from overflowing.
                if (resumeFrom != initiallyDownloaded || last < resumeFrom || last == Long.MAX_VALUE ||
                    declaredTotal != null && (declaredTotal <= last || declaredTotal < 0L)
                ) {
                    throw ProtocolException("Invalid resume range. The local file has been protected.")
                }
                expectedGrowth = last - resumeFrom + 1L
                if (contentLength != null && contentLength != expectedGrowth) {
                    throw ProtocolException("Resume length does not match Content-Range.")
                }
                if (expectedLength != null && declaredTotal != null && expectedLength != declaredTotal) {
                    throw ProtocolException("The dashcam file size changed. Add the download again.")
                }
                // A resume needs a known total, either from the header or the caller, before any
                // byte is written.
                totalLength = declaredTotal ?: expectedLength
                    ?: throw ProtocolException("The resume response has no total file size. Video integrity cannot be verified.")
            } else {
                // A 200 means the server ignored the range, so the file is rewritten from byte 0.
                resumeFrom = 0L
                expectedGrowth = contentLength
                totalLength = contentLength ?: expectedLength
                if (expectedLength != null && contentLength != null && expectedLength != contentLength) {
                    throw ProtocolException("The dashcam file size differs from the list. Refresh the video list.")
                }
            }

            RandomAccessFile(part, "rw").use { file ->
                // Drop any local bytes past the point where this response starts writing.
                file.setLength(resumeFrom)
                file.seek(resumeFrom)
                var downloaded = resumeFrom
                onProgress(downloaded, totalLength)
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        checkPaused(isPaused)
                        val count = input.read(buffer)
                        if (count == -1) break
                        if (count == 0) continue
                        // Guards the running total against Long overflow.
                        if (downloaded > Long.MAX_VALUE - count) throw ProtocolException("The file is too large.")
                        downloaded += count
                        // Checked before writing, so excess bytes never reach the file.
                        if (totalLength != null && downloaded > totalLength ||
                            expectedGrowth != null && downloaded - resumeFrom > expectedGrowth
                        ) {
                            throw ProtocolException("The dashcam returned more data than its declared size.")
                        }
                        file.write(buffer, 0, count)
                        onProgress(downloaded, totalLength)
                    }
                }
                checkPaused(isPaused)
                // An early end keeps the bytes already written, so the next try resumes from them.
                if (expectedGrowth != null && downloaded - resumeFrom != expectedGrowth) {
                    throw IOException("The connection ended early. Download progress was saved.")
                }
                if (totalLength != null && downloaded != totalLength) {
                    throw IOException("The file is incomplete. Download progress was saved.")
                }
                // Flushes to the device before success is reported, so the returned length is on
                // disk.
                file.fd.sync()
                onProgress(downloaded, downloaded)
                return Result(downloaded)
            }
        }
    }

    private fun checkPaused(isPaused: () -> Boolean) {
        // The interrupt flag is only read here, not cleared.
        if (isPaused() || Thread.currentThread().isInterrupted) throw PausedException()
    }

    companion object {
        /**
         * Groups are start, end and the total size or *.
         */
        private val RANGE = Regex("bytes (\\d+)-(\\d+)/(\\d+|\\*)", RegexOption.IGNORE_CASE)
        private val UNSATISFIED = Regex("bytes \\*/(\\d+)", RegexOption.IGNORE_CASE)
    }
}

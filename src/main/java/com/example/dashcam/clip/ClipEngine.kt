package com.example.dashcam.clip

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.CompletableDeferred

/** Writes a clip of [ClipPlan]'s window; every call is made on the engine's looper. */
interface ClipEngine {
    fun start(source: File, plan: ClipPlan, output: File, listener: ExportListener)
    /** Percent done, or null before the copy starts. */
    fun progress(): Int?
    fun cancel()
}

/** Completes with the clip's duration in ms and the number of video frames written. */
class ExportListener(private val result: CompletableDeferred<Pair<Long, Int>>) {
    fun completed(durationMs: Long, frames: Int) { result.complete(durationMs to frames) }
    fun failed(error: Exception) { result.completeExceptionally(error) }
}

fun createClipEngine(context: Context, looper: Looper): ClipEngine = SampleCopyEngine(Handler(looper))

/**
 * Copies the window's samples with MediaExtractor into MediaMuxer, without re-encoding. The clip
 * starts at the key frame at or before the window's start, so it can be up to one key-frame
 * interval longer than the window, and it ends at the window's end (the selection cuts the window
 * at the recording's end). The copy runs on the looper, a batch of samples per message.
 */
private class SampleCopyEngine(private val handler: Handler) : ClipEngine {
    private var extractor: MediaExtractor? = null
    private var muxer: MediaMuxer? = null
    private var listener: ExportListener? = null
    private val tracks = HashMap<Int, Int>()
    private val videoTracks = HashSet<Int>()
    private var buffer = ByteBuffer.allocate(0)
    private val info = MediaCodec.BufferInfo()
    private var endUs = 0L
    private var firstUs = -1L
    private var frames = 0
    private var progress: Int? = null

    override fun start(source: File, plan: ClipPlan, output: File, listener: ExportListener) {
        this.listener = listener
        val extractor = MediaExtractor().also { extractor = it }
        extractor.setDataSource(source.path)
        val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
        var bufferSize = 0
        for (index in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(index)
            val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
            // Only the picture and AAC sound are copied; an MP4 takes no other track kinds.
            if (!mime.startsWith("video/") && mime != MediaFormat.MIMETYPE_AUDIO_AAC) continue
            extractor.selectTrack(index)
            tracks[index] = muxer.addTrack(format)
            if (mime.startsWith("video/")) videoTracks += index
            bufferSize = maxOf(bufferSize, if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            } else DEFAULT_BUFFER_BYTES)
        }
        if (videoTracks.isEmpty()) throw IOException("This video has no picture to export. Choose another video.")
        buffer = ByteBuffer.allocate(bufferSize)
        muxer.start()
        extractor.seekTo(plan.startMs * 1_000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        endUs = plan.endMs * 1_000
        progress = 0
        handler.post(::copyBatch)
    }

    private fun copyBatch() {
        val extractor = extractor ?: return
        try {
            repeat(BATCH_SAMPLES) {
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                val time = extractor.sampleTime
                if (size < 0 || time >= endUs) return finish()
                if (firstUs < 0) firstUs = time
                val track = extractor.sampleTrackIndex
                val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                info.set(0, size, time - firstUs, flags)
                buffer.limit(size)
                buffer.position(0)
                requireNotNull(muxer).writeSampleData(tracks.getValue(track), buffer, info)
                if (track in videoTracks) frames++
                progress = ((time - firstUs) * 100 / (endUs - firstUs)).toInt()
                extractor.advance()
            }
            handler.post(::copyBatch)
        } catch (error: Exception) {
            release()
            listener?.failed(error)
        }
    }

    private fun finish() {
        // A muxer that got no sample cannot stop; the repository rejects a clip without frames.
        if (frames > 0) requireNotNull(muxer).stop()
        release()
        listener?.completed(if (frames > 0) (endUs - firstUs) / 1_000 else 0L, frames)
    }

    override fun progress(): Int? = progress

    override fun cancel() = release()

    private fun release() {
        handler.removeCallbacksAndMessages(null)
        extractor?.release()
        extractor = null
        muxer?.release()
        muxer = null
    }

    private companion object {
        const val DEFAULT_BUFFER_BYTES = 4 * 1024 * 1024
        const val BATCH_SAMPLES = 30
    }
}

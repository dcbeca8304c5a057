/*
 * Splits a continuous byte stream into separate JPEG images by following the JPEG marker
 * structure. Each nextFrame call first scans forward to the start-of-image pair 0xFF 0xD8. It then
 * copies bytes into a buffer while a small state machine follows length-prefixed segments and scan
 * data until the end-of-image marker. Calls share one buffered stream, so each frame ends right
 * after its 0xD9 byte and the next call starts from there. Limits on the skipped prefix and on
 * frame size turn malformed input into IOException.
 */
package com.example.dashcam.live

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

internal class MjpegFrameReader(
    input: InputStream,
    private val maxFrameBytes: Int = 4 * 1024 * 1024,
    private val maxHeaderBytes: Int = 64 * 1024,
) {
    /**
     * Nearly every read is a single byte, so buffering avoids one underlying read per byte.
     */
    private val input = BufferedInputStream(input, 16 * 1024)

    /**
     * Returns null only when the stream ends before a start marker is found; ending partway
     * through a frame throws instead.
     */
    fun nextFrame(): ByteArray? {
        var previous = -1
        var skipped = 0
        while (true) {
            val current = input.read()
            if (current < 0) return null
            if (previous == 0xFF && current == 0xD8) break
            previous = current
            // Up to maxHeaderBytes bytes, including a lone 0xFF, may come before the 0xD8; one
            // more byte throws.
            if (++skipped > maxHeaderBytes) {
                throw IOException("The camera returned an invalid live stream header.")
            }
        }

        // The start marker was consumed by the scan above, so it is written back first, and it
        // counts toward the size cap.
        val frame = ByteArrayOutputStream(minOf(16 * 1024, maxFrameBytes))
        append(frame, 0xFF)
        append(frame, 0xD8)
        // States: 0 expect marker prefix, 1 marker code, 2-3 segment length,
        // 4 segment payload, 5 entropy-coded scan data, 6 byte after 0xFF inside a scan.
        var state = 0
        var marker = 0
        var segmentLength = 0
        var segmentBytesLeft = 0
        while (true) {
            val value = input.read()
            if (value < 0) throw IOException("The camera returned an incomplete live frame.")
            append(frame, value)
            when (state) {
                0 -> {
                    if (value != 0xFF) throw IOException("The camera returned an invalid JPEG marker.")
                    state = 1
                }
                1 -> when {
                    // Extra 0xFF fill bytes before a marker code are allowed and skipped.
                    value == 0xFF -> Unit
                    value == 0xD9 -> return frame.toByteArray()
                    // Standalone markers carry no length field, so the parser expects the next
                    // marker right away.
                    value == 0x01 || value in 0xD0..0xD7 -> state = 0
                    value == 0x00 || value == 0xD8 -> throw IOException("The camera returned an invalid JPEG marker.")
                    else -> {
                        marker = value
                        state = 2
                    }
                }
                2 -> {
                    // The length is big-endian and includes its own two bytes, so 0x00 0x10 gives
                    // 16 and leaves 14 payload bytes.
                    segmentLength = value shl 8
                    state = 3
                }
                3 -> {
                    segmentLength = segmentLength or value
                    if (segmentLength < 2) throw IOException("The camera returned an invalid JPEG segment.")
                    segmentBytesLeft = segmentLength - 2
                    state = when {
                        segmentBytesLeft > 0 -> 4
                        // A start-of-scan header is followed by entropy-coded data, even when its
                        // payload is empty.
                        marker == 0xDA -> 5
                        else -> 0
                    }
                }
                4 -> {
                    segmentBytesLeft--
                    if (segmentBytesLeft == 0) state = if (marker == 0xDA) 5 else 0
                }
                5 -> if (value == 0xFF) state = 6
                6 -> when {
                    // Stuffed 0x00 bytes and restart markers are part of the scan data.
                    value == 0x00 || value in 0xD0..0xD7 -> state = 5
                    value == 0xFF -> Unit
                    value == 0xD9 -> return frame.toByteArray()
                    value == 0xD8 -> throw IOException("The camera returned an invalid JPEG scan.")
                    else -> {
                        marker = value
                        state = 2
                    }
                }
            }
        }
    }

    private fun append(output: ByteArrayOutputStream, value: Int) {
        // The check runs before the write, so a frame may hold exactly maxFrameBytes bytes and the
        // next byte throws.
        if (output.size() >= maxFrameBytes) {
            throw IOException("The camera live frame exceeds the supported size.")
        }
        output.write(value)
    }
}

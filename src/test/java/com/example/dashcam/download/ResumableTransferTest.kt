package com.example.dashcam.download

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ResumableTransferTest {
    private val data = ByteArray(200_000) { (it % 251).toByte() }
    private val ranges = mutableListOf<String?>()

    // Serves data whole (200), from an offset (206) or, past its end, 416 with its size.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range").also { ranges += it }
            // A missing Range header means offset 0.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            if (from >= data.size) exchange.responseHeaders.add("Content-Range", "bytes */${data.size}")
            if (range != null && from < data.size) exchange.responseHeaders.add("Content-Range", "bytes $from-${data.size - 1}/${data.size}")
            val code = if (from >= data.size) 416 else if (range != null) 206 else 200
            // A length of -1 tells HttpServer that the 416 has no body; otherwise it is exactly
            // the bytes from the offset to the end.
            exchange.sendResponseHeaders(code, if (code == 416) -1 else (data.size - from).toLong())
            if (code != 416) exchange.responseBody.write(data, from, data.size - from)
            exchange.close()
        }
        start()
    }
    private val http = OkHttpClient()
    /**
     * Created empty, so a transfer into it starts from offset 0.
     */
    private val part = File.createTempFile("video", ".part")

    private fun call(offset: Long) = http.newCall(
        Request.Builder().url("http://127.0.0.1:${server.address.port}/v")
            .apply { if (offset > 0) header("Range", "bytes=$offset-") }.build(),
    )

    @After
    fun stop() = server.stop(0)

    @Test
    fun resumesWith206AndTakes416AsComplete() {
        // The part holds the first 50,000 bytes, so the transfer asks for bytes=50000- and appends
        // the remaining 150,000 from the 206.
        part.writeBytes(data.copyOf(50_000))
        assertEquals(200_000L, ResumableTransfer().download(part, 200_000L, ::call).length)
        assertArrayEquals(data, part.readBytes())
        // The part is already full: bytes=200000- draws a 416 reporting size 200,000, which counts
        // as complete even with no expected size.
        assertEquals(200_000L, ResumableTransfer().download(part, null, ::call).length)
        assertEquals(listOf("bytes=50000-", "bytes=200000-"), ranges)
    }

    @Test
    fun takes200WholeAndRejectsASizeOtherThanListed() {
        // An empty part sends no Range, and the 200 body is taken whole.
        assertEquals(200_000L, ResumableTransfer().download(part, null, ::call).length)
        assertArrayEquals(data, part.readBytes())
        part.delete()
        assertThrows(ResumableTransfer.ProtocolException::class.java) {
            // The 200 body's 200,000 bytes disagree with the expected 5, so the transfer throws
            // ProtocolException.
            ResumableTransfer().download(part, 5L, ::call)
        }
    }
}

/*
 * Drives a native GP camera SDK through a local socket bridge and turns its asynchronous callbacks
 * into suspending request and reply calls. The SDK callback copies each reply into a bounded
 * channel. Each command drains stale replies, sends a request, waits for the reply matching its
 * type, mode, command id and optionally its command index, and aborts the request if the wait
 * fails. connect must run first, because sdk() throws until a client exists, and a companion owner
 * lets only one engine hold the SDK at a time. close is one-way: waits that call check or next
 * then fail with IOException.
 */
package com.example.dashcam.network

import com.example.dashcam.model.DeviceEndpoint
import tortenia.com.GPCamLib.CamWrapper
import tortenia.com.GPCamLib.CmdResult
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException

internal class GpNativeEngine(
    private val endpoint: DeviceEndpoint,
    private val io: SchemeIo,
) : GpEngine {
    private var bridge: GpSocketBridge? = null
    private var client: CamWrapper? = null
    /**
     * Set only once the lazy root directory exists, so close cleans up only a directory this
     * engine created.
     */
    private var createdRoot: File? = null
    /**
     * Null until the first status call, so that call always installs a file name mapping.
     */
    private var mappedRtsp: Boolean? = null
    private val closed = AtomicBoolean(false)
    private val events = Channel<CmdResult>(256)
    /**
     * Each engine gets a unique cache directory. A failed mkdirs surfaces as an IOException from
     * whichever call first touches root, normally connect.
     */
    private val root by lazy {
        File(io.cacheDirectory, "gp-${UUID.randomUUID()}").also {
            if (!it.mkdirs()) throw IOException("The GP camera cache could not be created.")
            createdRoot = it
        }
    }
    private val callback = CamWrapper.OnGPCamCallback { result ->
        val data = result.pbyData
        // Rejects negative sizes, sizes above 1 MiB (1 shl 20 = 1048576) and sizes larger than the
        // buffer. Closing with a cause makes the next receive throw that IOException. copyOf trims
        // the buffer: size 5 with a 64-byte buffer yields 5 bytes.
        if (result.i32DataSize < 0 || result.i32DataSize > 1 shl 20 ||
            result.i32DataSize > (data?.size ?: 0)) {
            events.close(IOException("The GP SDK returned an invalid callback."))
        } else if (events.trySend(
                CmdResult(
                    result.i32CMDIndex,
                    result.i32Type,
                    result.i32Mode,
                    result.i32CMDID,
                    result.i32DataSize,
                    data?.copyOf(result.i32DataSize) ?: ByteArray(0),
                ),
            ).isFailure) {
            // trySend fails once 256 replies are queued or the channel is closed. The session then
            // ends instead of silently losing a reply.
            events.close(IOException("The GP SDK callback queue overflowed."))
        }
    }

    override suspend fun connect() = withContext(Dispatchers.IO) {
        // Only one engine may drive the native SDK at a time.
        synchronized(GpNativeEngine::class.java) {
            // The owner is released only in close, so a session that is never closed blocks every
            // other engine.
            val current = owner
            if (current != null && current !== this@GpNativeEngine) {
                throw IOException("Another GP camera session is still active.")
            }
            owner = this@GpNativeEngine
        }
        try {
            // A repeated connect releases the earlier bridge and SDK session before replacing them.
            bridge?.close()
            runCatching { client?.unRegisterCallback(callback) }
            runCatching { client?.GPCamDisconnect() }
            bridge = GpSocketBridge(endpoint, io)
            // The callback is registered before connecting, so early replies are captured. The
            // download path is set before any transfer writes files.
            GpSdkLoader.load(io)
            val sdk = CamWrapper().also { client = it }
            sdk.registerCallback(callback)
            sdk.GPCamSetDownloadPath(root.absolutePath)
            CamWrapper.COMMAND_URL = "127.0.0.1"
            sdk.GPCamConnectToDevice("127.0.0.1", requireNotNull(bridge).port)
            // Connection is ready once GPCamGetStatus reports 2, polled every 100 ms for up to 10
            // s.
            bounded(10_000) { awaitReady(sdk) }
            check()
        } catch (error: Throwable) {
            // Any failure, including cancellation, closes the engine for good, so a failed connect
            // needs a new engine.
            close()
            throw error
        }
    }

    override suspend fun status(): GpState {
        val result = command(mode = 0, id = 1, matchIndex = true) { sdk().GPCamSendGetStatus() }
        val state = GpProtocol.state(result.pbyData)
        // The mapping is resent only when the RTSP flag changes.
        if (mappedRtsp != state.rtsp) {
            check()
            sdk().GPCamSetFileNameMapping(
                if (state.rtsp) "A=MOVI,mov;J=PICT,jpg;L=LOCK,mov;S=SOSO,mov;V=MOVI,avi;K=LOCK,avi;O=SOSO,avi"
                else "A=MOVI,avi;J=PICT,jpg;L=LOCK,avi;S=SOSO,avi",
            )
            if (state.rtsp) sdk().GPCamCheckFileMapping()
            mappedRtsp = state.rtsp
        }
        return state
    }

    override suspend fun setMode(mode: Int) {
        command(mode = 0, id = 0, matchIndex = true) { sdk().GPCamSendSetMode(mode) }
    }

    override suspend fun toggleRecording() {
        // Matches no command index, so any mode 0 id 1 reply of at least 3 bytes completes the
        // toggle.
        command(mode = 0, id = 1, accept = { it.size >= 3 }) { sdk().GPCamSendRecordCmd() }
    }

    override suspend fun parameter(id: Int): Int {
        // The reply must hold the little-endian id followed by the value. For id 7 that is 07 00
        // 00 00 then one value byte.
        val result = command(
            mode = 4,
            id = 0,
            matchIndex = true,
            accept = { it.size == 5 && it.readInt(0) == id },
        ) { sdk().GPCamSendGetParameter(id) }
        // Masking reads the byte as unsigned, so 0xFF gives 255, not -1.
        return result.pbyData[4].toInt() and 0xff
    }

    override suspend fun setParameter(id: Int, value: Int) {
        command(mode = 4, id = 1, matchIndex = true) {
            // Only the low 8 bits are sent: a value of 300 arrives as 44.
            sdk().GPCamSendSetParameter(id, 1, byteArrayOf(value.toByte()))
        }
    }

    override suspend fun menu(): ByteArray {
        // Deleting first stops awaitMenuFile from reading a menu left by an earlier request.
        val file = File(root, "Menu.xml").apply { delete() }
        // This reply only signals completion; the file itself is then polled for up to 5 s.
        command(mode = 0, id = 2, timeout = 15_000) { sdk().GPCamSendGetParameterFile("Menu.xml") }
        return bounded(5_000) { awaitMenuFile(file) }
    }

    override suspend fun files(): List<GpMedia> {
        drain()
        check()
        val index = sdk().GPCamSendGetFullFileList()
        if (index < 0) throw IOException("The GP camera rejected the file list request.")
        return try {
            bounded(30_000) { awaitFileList() }
        } catch (error: Throwable) {
            // Aborts the list request so late pages do not linger in the SDK.
            abort(index)
            throw error
        }
    }

    override suspend fun transfer(media: GpMedia, thumbnail: Boolean): File {
        check()
        // The fingerprint check catches an index that now points to a different file.
        if (metadata(media.index).fingerprint != media.fingerprint) {
            throw IOException("The GP file index changed. Refresh camera videos.")
        }
        // A negative result means the SDK has not loaded this entry. It is asked to load that
        // playback index, given 300 ms, and then rechecked.
        if (sdk().GPCamGetFileIndex(media.index) < 0) {
            sdk().GPCamSetNextPlaybackFileListIndex(media.index)
            delay(300)
            check()
            if (metadata(media.index).fingerprint != media.fingerprint) {
                throw IOException("The GP file could not be verified.")
            }
        }
        // Id 4 fetches a thumbnail within 30 s and id 5 the raw file within 5 minutes.
        val id = if (thumbnail) 4 else 5
        val result = command(
            mode = 3,
            id = id,
            timeout = if (thumbnail) 30_000 else 300_000,
            accept = { if (thumbnail) it.size >= 4 else it.size >= 5 && it[0].toInt() == 1 },
        ) {
            if (thumbnail) sdk().GPCamSendGetFileThumbnail(media.index)
            else sdk().GPCamSendGetFileRawdata(media.index)
        }
        val data = result.pbyData
        // Raw-data replies carry one extra leading byte before the file index.
        val base = if (thumbnail) 0 else 1
        if (data.readShort(base) != media.index) {
            throw IOException("The GP SDK returned a different file. Refresh camera videos.")
        }
        val length = data.readShort(base + 2)
        // The path length must be 1 to 4096 and fit in the reply. With base 1 and length 20, at
        // least 25 bytes are required.
        if (length !in 1..4096 || data.size < base + 4 + length) {
            throw IOException("The GP SDK returned an invalid file path.")
        }
        // Trailing NUL padding is trimmed. Thumbnails are capped at 2 MiB (2 shl 20).
        val source = GpProtocol.ownedFile(
            root,
            String(data, base + 4, length, Charsets.ISO_8859_1).trimEnd('\u0000'),
            if (thumbnail) 2L shl 20 else Long.MAX_VALUE,
        )
        // The response- prefix exempts the result from cleanup in close. Copy and delete covers a
        // failed rename.
        val copy = File(root, "response-${UUID.randomUUID()}")
        if (!source.renameTo(copy)) {
            source.copyTo(copy)
            source.delete()
        }
        check()
        return copy
    }

    /**
     * Builds a GpMedia from the SDK's loaded list: name, size and a 6-byte time, then validates
     * it.
     */
    private fun metadata(index: Int): GpMedia {
        check()
        val time = ByteArray(6)
        sdk().GPCamGetFileTime(index, time)
        return GpProtocol.validateMedia(
            GpMedia(index, sdk().GPCamGetFileName(index).orEmpty(), sdk().GPCamGetFileSize(index), time),
        )
    }

    private suspend fun command(
        mode: Int,
        id: Int,
        timeout: Long = 10_000,
        matchIndex: Boolean = false,
        accept: (ByteArray) -> Boolean = { true },
        send: () -> Int,
    ): CmdResult {
        // Draining first stops replies to earlier or aborted requests from matching this one.
        drain()
        check()
        val index = send()
        // A negative command index means the SDK refused to queue the request.
        if (index < 0) throw IOException("The GP camera rejected this command.")
        return try {
            bounded(timeout) { awaitEvent(mode, id, matchIndex, index, accept) }
        } catch (error: Throwable) {
            abort(index)
            throw error
        }
    }

    private suspend fun awaitEvent(
        mode: Int,
        id: Int,
        matchIndex: Boolean,
        index: Int,
        accept: (ByteArray) -> Boolean,
    ): CmdResult {
        while (true) {
            val result = next()
            reject(result)
            // Type 2 marks a reply. Replies that do not match are discarded and the wait
            // continues.
            if (result.i32Type == 2 && result.i32Mode == mode && result.i32CMDID == id &&
                (!matchIndex || result.i32CMDIndex == index) && accept(result.pbyData)) {
                check()
                return result
            }
        }
    }

    private suspend fun awaitReady(sdk: CamWrapper) {
        while (sdk.GPCamGetStatus() != 2) {
            check()
            delay(100)
        }
    }

    // Reads the menu once its size is unchanged between two polls.
    private suspend fun awaitMenuFile(file: File): ByteArray {
        var size = -1L
        while (true) {
            check()
            // size starts at -1, so at least two polls 150 ms apart are needed. A file over 1 MiB
            // is never accepted and waits until the bounded timeout.
            if (file.isFile && file.length() in 1..(1L shl 20) && file.length() == size) {
                return GpProtocol.ownedFile(
                    root,
                    file.absolutePath,
                    1L shl 20,
                ).readBytes()
            }
            size = file.length()
            delay(150)
        }
    }

    /**
     * Expects a count reply (id 2) and then page replies (id 3) until every index has metadata.
     */
    private suspend fun awaitFileList(): List<GpMedia> {
        var total: Int? = null
        val media = linkedMapOf<Int, GpMedia>()
        while (true) {
            val result = next()
            reject(result)
            if (result.i32Type != 2 || result.i32Mode != 3) continue
            val data = result.pbyData
            when (result.i32CMDID) {
                2 -> {
                    if (data.size < 2) throw IOException("The GP camera returned an invalid file count.")
                    val count = data.readShort(0)
                    total = count
                    if (count !in 0..10_000) throw IOException("The GP video library is too large.")
                    if (count == 0) return emptyList()
                }
                3 -> {
                    val count = total ?: throw IOException("The GP camera sent file names without a count.")
                    if (data.size < 3) throw IOException("The GP camera returned an invalid file list page.")
                    val start = data.readShort(0)
                    // A page gives a start and a byte count. Start 10 with count byte 5 covers 10
                    // to 14 and needs a total of at least 15.
                    val end = start + (data[2].toInt() and 0xff)
                    if (start >= count || end > count || end <= start) {
                        throw IOException("The GP camera returned an invalid file range.")
                    }
                    // Keying by index means a repeated page cannot inflate the count toward
                    // completion.
                    for (index in start until end) media[index] = metadata(index)
                    if (media.size == count) {
                        check()
                        return media.values.toList()
                    }
                }
            }
        }
    }

    /**
     * Receives in 250 ms slices, so check runs between slices and closure or a lost bridge is
     * noticed within about that time.
     */
    private suspend fun next(): CmdResult { try {
        while (true) {
            check()
            withTimeoutOrNull(250) { events.receive() }?.let { return it }
        }
    } catch (error: ClosedReceiveChannelException) {
        // Raised when close() shut the channel without a cause.
        throw IOException("The GP camera session closed.", error)
    } }

    private fun reject(result: CmdResult) {
        // Type 3 is the camera's refusal of a request.
        if (result.i32Type == 3) {
            throw IOException("The GP camera rejected the request. Check its mode and memory card.")
        }
    }

    /**
     * Non-suspending: it empties whatever is queued and returns immediately.
     */
    private fun drain() {
        while (events.tryReceive().isSuccess);
    }

    private fun sdk() = client ?: throw IOException("Connect to the GP camera first.")

    /**
     * Fails when the engine is closed or when io or the bridge reports a problem.
     */
    internal fun check() {
        if (closed.get()) throw IOException("The GP camera session closed.")
        io.checkCurrent()
        bridge?.check()
    }

    private fun abort(index: Int) {
        // Best effort; a failed abort is ignored.
        runCatching { client?.GPCamAbort(index) }
    }

    override fun close() {
        // compareAndSet makes repeated or concurrent closes run the cleanup once.
        if (!closed.compareAndSet(false, true)) return
        bridge?.close()
        events.close()
        runCatching { client?.unRegisterCallback(callback) }
        runCatching { client?.GPCamClearCommandQueue() }
        runCatching { client?.GPCamDisconnect() }
        // Response copies already returned to callers are kept, and the root directory itself
        // remains.
        createdRoot?.listFiles()?.filterNot { it.name.startsWith("response-") }
            ?.forEach { runCatching { it.deleteRecursively() } }
        synchronized(GpNativeEngine::class.java) { if (owner === this) owner = null }
    }

    /**
     * Unsigned little-endian 16-bit read: bytes 0x34 0x12 give 0x1234 = 4660.
     */
    private fun ByteArray.readShort(offset: Int) =
        (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)

    /**
     * Two little-endian shorts form 32 bits: 01 00 00 00 gives 1.
     */
    private fun ByteArray.readInt(offset: Int) =
        readShort(offset) or (readShort(offset + 2) shl 16)

    private suspend fun <T> bounded(milliseconds: Long, block: suspend () -> T): T {
        return try {
            withTimeout(milliseconds) { block() }
        } catch (error: TimeoutCancellationException) {
            // If the caller's own coroutine was cancelled, ensureActive rethrows that
            // cancellation. Only a genuine timeout becomes an IOException.
            coroutineContext.ensureActive()
            throw IOException("The GP camera did not respond in time. Retry the operation.", error)
        }
    }

    companion object {
        /**
         * Read and written only while holding the class monitor.
         */
        private var owner: GpNativeEngine? = null
    }
}

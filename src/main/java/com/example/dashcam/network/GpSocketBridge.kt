package com.example.dashcam.network

import com.example.dashcam.model.DeviceEndpoint
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/** Bridges a local loopback socket to the camera's command port over Wi-Fi. */
internal class GpSocketBridge(
    private val endpoint: DeviceEndpoint,
    private val io: SchemeIo,
) : AutoCloseable {
    private lateinit var remote: Socket
    private val server = ServerSocket()
    /**
     * Set once by close(); every loop polls it, so all threads wind down after the first close.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Written by the accept thread and read by close() on other threads, hence volatile; stays
     * null until a client connects.
     */
    @Volatile
    private var local: Socket? = null

    @Volatile
    private var failure: IOException? = null

    val port: Int get() = server.localPort

    init {
        try {
            io.checkCurrent()
            remote = io.socketFactory(8081).createSocket(endpoint.host, 8081)
            // 500 ms read timeouts on both sockets make copy() wake regularly to re-check closed.
            remote.soTimeout = 500
            io.checkCurrent()
            // Port 0 picks a free ephemeral port, read back through port; the backlog of 1 matches
            // taking only one client.
            server.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 1)
            server.soTimeout = 500
            daemon("gp-bridge-accept") {
                try {
                    while (!closed.get() && local == null) {
                        io.checkCurrent()
                        try {
                            local = server.accept()
                        } catch (_: SocketTimeoutException) {
                            // Timeouts let the loop re-check the closed state.
                        }
                    }
                    // Null here means close() ran before any client connected, so the thread just
                    // exits.
                    val accepted = local ?: return@daemon
                    if (!accepted.inetAddress.isLoopbackAddress) {
                        throw IOException("Unexpected GP bridge peer.")
                    }
                    accepted.soTimeout = 500
                    // Upload runs on its own thread while this thread copies camera replies back,
                    // giving both directions at once.
                    daemon("gp-bridge-upload") { copy(accepted, remote) }
                    copy(remote, accepted)
                } catch (error: IOException) {
                    fail(error)
                }
            }
            // Keeps calling io.checkCurrent every 250 ms even when no bytes flow, so an
            // IOException from it still tears the bridge down.
            daemon("gp-bridge-network") {
                try {
                    while (!closed.get()) {
                        io.checkCurrent()
                        Thread.sleep(250L)
                    }
                } catch (_: InterruptedException) {
                } catch (error: IOException) {
                    fail(error)
                }
            }
        } catch (error: Exception) {
            // Releases whatever was opened before the failure; the cause is kept inside the
            // wrapping IOException.
            close()
            throw IOException("The GP camera command socket could not be reached over Wi-Fi.", error)
        }
    }

    fun check() {
        io.checkCurrent()
        failure?.let { throw it }
        if (closed.get()) throw IOException("The GP camera connection closed. Reconnect to the camera.")
    }

    override fun close() {
        // compareAndSet lets close run only once, even when several threads reach it through
        // fail().
        if (!closed.compareAndSet(false, true)) return
        runCatching { server.close() }
        runCatching { remote.close() }
        runCatching { local?.close() }
    }

    private fun copy(source: Socket, destination: Socket) {
        try {
            val buffer = ByteArray(32768)
            while (!closed.get()) {
                io.checkCurrent()
                val count = try {
                    source.getInputStream().read(buffer)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                // A read of -1 means the peer shut its side; it is treated as an error so both
                // directions stop.
                if (count < 0) throw IOException("The GP camera command connection ended.")
                io.checkCurrent()
                destination.getOutputStream().write(buffer, 0, count)
            }
        } catch (error: IOException) {
            fail(error)
        }
    }

    private fun fail(error: IOException) {
        // An error raised after close, such as from a socket closed under a blocked read, is not
        // stored, so check() reports the closed message instead.
        if (!closed.get()) failure = error
        close()
    }

    /**
     * Daemon threads do not keep the JVM alive if close() is never called.
     */
    private fun daemon(name: String, block: () -> Unit) {
        Thread({ block() }, name).apply { isDaemon = true }.start()
    }

}

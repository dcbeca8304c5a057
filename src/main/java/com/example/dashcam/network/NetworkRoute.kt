/*
 * Binds camera traffic to a Wi-Fi network that needs no internet access, and publishes the binding
 * through a state flow plus a generation counter. A caller suspends in acquireWifi until the
 * registered network callback selects a network. Selecting a network builds an OkHttp client whose
 * sockets and DNS go through that network alone. Each new selection, loss or disconnect raises the
 * generation and cancels the old client, so newCall and socketFactory can refuse work that began
 * on an earlier network. Writes to the shared fields happen under one lock, which the callback
 * methods also take.
 */
package com.example.dashcam.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import com.example.dashcam.diagnostics.CameraHttpEvents
import com.example.dashcam.model.DeviceEndpoint

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

import okhttp3.Call
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * diagnosticEvent receives a category, an event name and details; the default discards them, and
 * recordDiagnostic always passes "camera" as the category.
 */
class NetworkRoute(
    context: Context,
    private val diagnosticEvent: (String, String, Map<String, Any?>) -> Unit = { _, _, _ -> }
) {
    internal val appContext = context.applicationContext
    // The !! makes construction fail with NullPointerException if the service is missing.
    private val manager = appContext.getSystemService(ConnectivityManager::class.java)!!
    private val lock = Any()
    private val mutableState = MutableStateFlow(
        RouteState(RouteStatus.DISCONNECTED, "Not connected")
    )
    val state: StateFlow<RouteState> = mutableState.asStateFlow()

    @Volatile private var network: Network? = null
    // Callers capture this value and pass it back to newCall or socketFactory, so work started
    // against one network fails instead of reaching a later one.
    @Volatile var generation: Long = 0
        private set
    // Read and replaced only under lock; it is null whenever network is null.
    private var client: OkHttpClient? = null
    // Non-null while a request is registered; each callback method compares itself to this field,
    // so events from a removed request are ignored.
    private var callback: ConnectivityManager.NetworkCallback? = null

    // Returns at once if the state is already available. Because network is read after the wait
    // without the lock, a loss between the two steps gives the second IOException. With the
    // default 10_000 ms and no camera Wi-Fi, the wait times out but the request stays registered
    // for the next call.
    suspend fun acquireWifi(timeoutMillis: Long = 10_000): Network {
        requestWifi()
        withTimeoutOrNull(timeoutMillis) {
            state.first { it.available }
        } ?: throw IOException("No Wi-Fi network found. Connect to your Northwind dash cam's Wi-Fi in system settings.")
        return network ?: throw IOException("Wi-Fi disconnected. Reconnect to the camera.")
    }

    // Picks the first IPv4 default-route gateway that isn't the wildcard address, and keeps it
    // only if Rw4Urls.base accepts it with port 80 without throwing; otherwise the result is null,
    // as it is with no selected network or link properties.
    fun gatewayHost(): String? {
        synchronized(lock) {
            val network = network ?: return null
            return manager.getLinkProperties(network)?.routes
                ?.firstOrNull {
                    it.isDefaultRoute &&
                        it.gateway is Inet4Address &&
                        !it.gateway!!.isAnyLocalAddress
                }
                ?.gateway
                ?.hostAddress
                ?.takeIf { runCatching { Rw4Urls.base(DeviceEndpoint(it, 80)) }.isSuccess }
        }
    }

    // Repeated acquireWifi calls share one registered callback; only the first one moves the state
    // to WAITING_FOR_WIFI.
    private fun requestWifi(): Unit = synchronized(lock) {
        if (callback != null) return
        mutableState.value = RouteState(RouteStatus.WAITING_FOR_WIFI, "Waiting for camera Wi-Fi", generation)
        val value = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(available: Network) = synchronized(lock) {
                if (callback === this) selectNetwork(available)
            }

            override fun onCapabilitiesChanged(
                changed: Network,
                capabilities: NetworkCapabilities
            ) = synchronized(lock) {
                // Drops the current network when it stops being Wi-Fi or starts going through a
                // VPN, matching what the request asked for.
                if (
                    callback === this &&
                    network == changed &&
                    (
                        !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        )
                ) {
                    loseNetwork()
                }
            }

            override fun onLost(lost: Network) = synchronized(lock) {
                if (callback === this && network == lost) loseNetwork()
            }

            override fun onUnavailable() = synchronized(lock) {
                if (callback === this) {
                    // The system has already released this request, so a later acquireWifi
                    // registers a new one.
                    callback = null
                    loseNetwork()
                }
            }
        }
        // Set before registering so the identity checks in the callback methods match once events
        // arrive.
        callback = value
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            // The camera's access point offers no internet access.
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        try {
            manager.requestNetwork(request, value)
        } catch (error: RuntimeException) {
            callback = null
            mutableState.value = RouteState(
                RouteStatus.LOST,
                "Wi-Fi unavailable. Check network permissions.",
                generation
            )
            throw IOException("Cannot access Wi-Fi. Check system network settings.", error)
        }
    }

    // A repeated onAvailable for the same network keeps the client and generation and only
    // republishes AVAILABLE; a different network first cancels the old client.
    private fun selectNetwork(selected: Network) {
        if (network != selected) {
            clearClient()
            generation += 1
            network = selected
            // Proxies, redirects and retries are off, so a request isn't rerouted, redirected or
            // silently sent twice.
            client = OkHttpClient.Builder()
                .eventListenerFactory { CameraHttpEvents(diagnosticEvent) }
                .socketFactory(selected.socketFactory)
                .dns(object : Dns {
                    // Uses the captured selected network, not the field, so lookups stay on the
                    // network this client was built for.
                    override fun lookup(hostname: String): List<InetAddress> =
                        selected.getAllByName(hostname).toList()
                })
                .proxy(Proxy.NO_PROXY)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build()
        }
        mutableState.value = RouteState(RouteStatus.AVAILABLE, "Wi-Fi ready", generation)
    }

    // With a null expectedGeneration only the client's presence is checked. A caller that captured
    // generation 3 fails after a loss and a reselection have raised it to 5, even though a new
    // client exists.
    fun newCall(request: Request, expectedGeneration: Long? = null): Call = synchronized(lock) {
        if (expectedGeneration != null && expectedGeneration != generation) {
            throw IOException("The Wi-Fi network changed. Reconnect to the camera.")
        }
        val value = client ?: throw IOException("Camera Wi-Fi disconnected. Reconnect to continue.")
        value.newCall(request)
    }

    internal fun recordDiagnostic(event: String, details: Map<String, Any?> = emptyMap()) {
        diagnosticEvent("camera", event, details)
    }

    // Reports the system default network, which can differ from the bound camera network;
    // cellularAvailable looks at every known network.
    fun diagnosticSnapshot(): Map<String, Any?> = synchronized(lock) {
        val active = manager.activeNetwork
        val capabilities = active?.let(manager::getNetworkCapabilities)
        val cellularAvailable = manager.allNetworks.any { candidate ->
            manager.getNetworkCapabilities(candidate)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        }
        mapOf(
            "wifiAvailable" to (network != null),
            "wifiStatus" to state.value.status.name,
            "generation" to generation,
            "routeBound" to (network != null && client != null),
            "cellularAvailable" to cellularAvailable,
            "internetValidated" to (capabilities?.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            ) == true),
            "defaultTransport" to when {
                capabilities == null -> "None"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                else -> "Other"
            }
        )
    }

    // Opens sockets only on the network of expectedGeneration, optionally limited to one host and
    // port. Hosts are compared as exact strings, so an InetAddress destination is matched by its
    // literal address text.
    fun socketFactory(
        expectedGeneration: Long,
        allowedHost: String? = null,
        allowedPort: Int? = null
    ): SocketFactory = object : SocketFactory() {
        // The generation is checked before and after creation, with the lock released in between
        // so a slow connect doesn't block the callbacks; a socket made across a network change is
        // closed before throwing.
        private fun create(operation: (SocketFactory) -> Socket): Socket {
            val value = synchronized(lock) {
                val selected = network
                if (generation != expectedGeneration || selected == null) {
                    throw IOException("The Wi-Fi network changed. Reconnect to the camera.")
                }
                selected.socketFactory
            }
            val socket = operation(value)
            synchronized(lock) {
                if (generation != expectedGeneration || network == null) {
                    socket.close()
                    throw IOException("The Wi-Fi network changed while opening the live stream.")
                }
            }
            return socket
        }

        private fun checkDestination(host: String, port: Int) {
            if ((allowedHost != null && host != allowedHost) ||
                (allowedPort != null && port != allowedPort)
            ) {
                throw IOException("Live view cannot connect outside the verified camera endpoint.")
            }
        }

        private fun connect(factory: SocketFactory, host: InetSocketAddress, local: InetSocketAddress? = null): Socket {
            val socket = factory.createSocket()
            try {
                if (local != null) socket.bind(local)
                // Connects with a 5_000 ms timeout; any failure closes the socket before
                // rethrowing.
                socket.connect(host, 5_000)
                return socket
            } catch (error: Exception) {
                socket.close()
                throw error
            }
        }

        // An unconnected socket could later connect anywhere, so it is refused when allowedHost is
        // set.
        override fun createSocket(): Socket {
            if (allowedHost != null) {
                throw IOException("Live view requires a camera destination.")
            }
            return create { it.createSocket() }
        }
        override fun createSocket(host: String, port: Int): Socket = checkDestination(host, port).let {
            create { factory -> connect(factory, InetSocketAddress(host, port)) }
        }
        override fun createSocket(
            host: String,
            port: Int,
            localHost: InetAddress,
            localPort: Int
        ): Socket = checkDestination(host, port).let {
            create {
                connect(it, InetSocketAddress(host, port), InetSocketAddress(localHost, localPort))
            }
        }
        override fun createSocket(host: InetAddress, port: Int): Socket = checkDestination(
            host.hostAddress.orEmpty(),
            port
        ).let {
            create { factory -> connect(factory, InetSocketAddress(host, port)) }
        }
        override fun createSocket(
            address: InetAddress,
            port: Int,
            localAddress: InetAddress,
            localPort: Int
        ): Socket = checkDestination(address.hostAddress.orEmpty(), port).let {
            create {
                connect(it, InetSocketAddress(address, port), InetSocketAddress(localAddress, localPort))
            }
        }
    }

    // Clears callback before unregistering, so any event still queued from the old callback fails
    // its identity check. The IllegalArgumentException from an already released callback is
    // ignored.
    fun disconnect() = synchronized(lock) {
        val value = callback
        callback = null
        if (value != null) {
            try {
                manager.unregisterNetworkCallback(value)
            } catch (_: IllegalArgumentException) {
            }
        }
        network = null
        generation += 1
        clearClient()
        mutableState.value = RouteState(RouteStatus.DISCONNECTED, "Disconnected", generation)
    }

    // Unlike disconnect, this leaves the request registered, except after onUnavailable, so the
    // system can deliver the camera network again through onAvailable.
    private fun loseNetwork() {
        network = null
        generation += 1
        clearClient()
        mutableState.value = RouteState(
            RouteStatus.LOST,
            "Camera Wi-Fi disconnected. Reconnect to continue.",
            generation
        )
    }

    // Cancels queued and running calls and evicts pooled connections, so nothing reuses sockets
    // from the old network.
    private fun clearClient() {
        client?.dispatcher?.cancelAll()
        client?.connectionPool?.evictAll()
        client = null
    }
}

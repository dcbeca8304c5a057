/*
 * Builds HTTP URLs for camera requests from a host and port. It refuses anything but private,
 * loopback or link-local IPv4 hosts and localhost. Each builder starts from base, so every call
 * repeats that check before adding its path and query. Download paths pass validatePath first. It
 * shares encodeLiteralPercent with download, so the path that is checked and the path that is sent
 * are escaped the same way.
 */
package com.example.dashcam.network

import com.example.dashcam.model.DeviceEndpoint
import java.io.IOException
import java.net.URLDecoder
import okhttp3.HttpUrl

/**
 * URL construction for the RW4 camera API.
 *
 * Every entry point takes a [DeviceEndpoint] (host IP + port); [base] rejects
 * endpoints that are not a local IPv4 address or localhost.
 */
object Rw4Urls {

    fun base(endpoint: DeviceEndpoint): HttpUrl {
        val host = endpoint.host
        // Rejects padding and embedded whitespace, so the host checked below is exactly what goes
        // into the URL, and the port must lie in 1..65535.
        val wellFormed = !host.isBlank() && host == host.trim() && host.none(Char::isWhitespace) &&
            endpoint.port in 1..65_535
        // Non-numeric parts become null, so "192.168.1.x" gives [192, 168, 1, null] and fails the
        // validity check.
        val octets = host.split('.').map(String::toIntOrNull)
        val validIpv4 = octets.size == 4 && octets.all { it != null && it in 0..255 }
        // Accepts 10.x, 127.x, 192.168.x, 172.16–31.x and 169.254.x. The !! cannot throw because
        // validIpv4 is tested first.
        val localIpv4 = validIpv4 && octets[0]!!.let { first ->
            first == 10 || first == 127 ||
                (first == 192 && octets[1] == 168) ||
                (first == 172 && octets[1]!! in 16..31) ||
                (first == 169 && octets[1] == 254)
        }
        // Format is checked before locality, so a malformed entry gets the generic message.
        if (!wellFormed) throw IOException("Invalid camera address. Enter an IP address and port.")
        if (!localIpv4 && host != "localhost") {
            throw IOException("Enter the camera's local IPv4 address, such as 192.168.10.1.")
        }
        return try {
            HttpUrl.Builder().scheme("http").host(host).port(endpoint.port).build()
        } catch (error: IllegalArgumentException) {
            throw IOException("Invalid camera address.", error)
        }
    }

    fun command(endpoint: DeviceEndpoint, command: Int): HttpUrl = base(endpoint).newBuilder()
        .encodedPath("/api/getdeviceinfo/")
        .addQueryParameter("custom", "1")
        .addQueryParameter("cmd", command.toString())
        .build()

    internal fun setting(endpoint: DeviceEndpoint, command: Int, index: Int): HttpUrl =
        base(endpoint).newBuilder()
            .encodedPath("/api/setdeviceinfo/")
            .addQueryParameter("custom", "1")
            .addQueryParameter("cmd", command.toString())
            .addQueryParameter("", index.toString())
            .build()

    internal fun live(endpoint: DeviceEndpoint, rear: Boolean = false): String {
        // Only the host is taken from the checked URL, and port 8554 is used whatever
        // endpoint.port is.
        val host = base(endpoint).host
        val profile = if (rear) "" else ""
        return "$host:8554/$profile"
    }

    // Stray '%' signs are escaped so the path reaches the camera as it was listed.
    fun download(endpoint: DeviceEndpoint, path: String): HttpUrl = run {
        validatePath(path)
        base(endpoint).newBuilder().encodedPath(encodeLiteralPercent(path)).build()
    }

    fun validatePath(path: String) {
        // The path must be absolute, must not begin with "//", and must hold no backslash or
        // control character.
        if (!path.startsWith("/") || path.startsWith("//") || path.any { it == '\\' || it < ' ' || it == '\u007f' }) {
            throw IOException("The camera returned an unsafe file path.")
        }
        path.split('/').forEach { segment ->
            val decoded = try {
                // A lone '%' as in "50%" becomes "%25" and decodes back to itself instead of
                // failing, while "%2F" decodes to '/' and is rejected below.
                val normalizedSegment = encodeLiteralPercent(segment)
                val decodableSegment = normalizedSegment.replace("+", "")
                URLDecoder.decode(decodableSegment, "UTF-8")
            } catch (error: IllegalArgumentException) {
                throw IOException("The camera file path has invalid encoding.", error)
            }
            if (decoded == "." || decoded == ".." || decoded.any { it == '/' || it == '\\' || it < ' ' || it == '\u007f' }) {
                throw IOException("The camera returned an unsafe file path.")
            }
        }
        // Split leaves an empty last segment for a trailing slash, and that segment passes the
        // loop, so the slash is checked here.
        if (path.endsWith('/')) {
            throw IOException("The camera returned a folder instead of a video file.")
        }
    }

    /**
     * '%' followed by two hex digits stays an escape, and any other '%' becomes "%25", so "a%41"
     * is unchanged and "a%zz" becomes "a%25zz".
     */
    private fun encodeLiteralPercent(value: String): String = buildString(value.length) {
        value.forEachIndexed { index, c ->
            if (c == '%' && !(
                    index + 2 < value.length &&
                        value[index + 1].digitToIntOrNull(16) != null &&
                        value[index + 2].digitToIntOrNull(16) != null
                    )
            ) {
                append("%25")
            } else {
                append(c)
            }
        }
    }
}

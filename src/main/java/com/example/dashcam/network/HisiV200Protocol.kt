/*
 * Holds the V200 command table and sends URL building, attribute parsing and video listing through
 * the shared transport and parser.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.RemoteVideo
import okhttp3.HttpUrl

internal object HisiV200Protocol {
    /**
     * Allowed parameter names per command; url needs the given keys to equal this set exactly.
     */
    private val routes = mapOf(
        "getdeviceattr" to emptySet(),
        "getfilecount" to emptySet(),
        "getfilelist" to setOf("-start", "-end"),
        "getworkstate" to emptySet(),
        "getworkmode" to emptySet(),
        "workmodecmd" to setOf("-cmd"),
        "getworkmodeparamcapability" to setOf("-workmode", "-type"),
        "getworkmodeparam" to setOf("-workmode", "-type"),
        "setworkmodeparam" to setOf("-workmode", "-type", "-value"),
        "getcommparamcapability" to setOf("-type"),
        "getcommparam" to setOf("-type"),
        "setcommparam" to setOf("-type", "-value")
    )

    fun url(endpoint: DeviceEndpoint, cgi: String, params: Map<String, String> = emptyMap()): HttpUrl =
        HisiLegacyTransport.url(endpoint, "/cgi-bin/hisnet", cgi, params, routes)

    /**
     * Parses with the shared attribute parser, then marks the result as the V200 protocol.
     */
    @Throws(HisiProtocolException::class)
    fun attributes(text: String): DeviceInfo = HisiProtocol.attributes(text).copy(protocol = CameraProtocol.HISILICON_V200)

    /**
     * Passes this object's url, so list pages use the /cgi-bin/hisnet prefix and this route table.
     */
    suspend fun listVideos(
        endpoint: DeviceEndpoint,
        generation: Long,
        read: suspend (HttpUrl, Long) -> String
    ): List<RemoteVideo> = HisiLegacyTransport.list(endpoint, generation, ::url, read)
}

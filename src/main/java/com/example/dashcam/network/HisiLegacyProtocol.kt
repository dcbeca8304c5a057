/*
 * Builds request URLs and parses replies for cameras on the Hi3510 CGI protocol. It reuses
 * HisiProtocol's attribute parser and retags the result with the Hi3510 protocol. URL building and
 * file listing both go through HisiLegacyTransport, with the argument table below as input.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraProtocol
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.DeviceInfo
import com.example.dashcam.model.RemoteVideo
import okhttp3.HttpUrl

/** Routes and parsing for the Hi3510 CGI protocol. */
internal object HisiLegacyProtocol {

    /**
     * Maps each CGI command name to the set of dash-prefixed parameter names it takes. An empty
     * set means the command takes no parameters. Every URL built by this object passes this table
     * to HisiLegacyTransport.url.
     */
    private val arguments: Map<String, Set<String>> = mapOf(
        "getdeviceattr" to emptySet(),
        "getfilecount" to emptySet(),
        "getfilelist" to setOf("-start", "-end"),
        "getworkstate" to emptySet(), "getdevcapabilities" to emptySet(),
        "getworkmode" to emptySet(),
        "getcapability" to setOf("-workmode", "-type"),
        "getparameter" to setOf("-workmode", "-type"),
        "setparameter" to setOf("-workmode", "-type", "-value"),
        "record" to setOf("-cmd"), "record2" to setOf("-cmd", "-type"),
        "getaudioencode" to emptySet(), "setaudioencode" to setOf("-enable"),
        "gettimeosd" to emptySet(), "settimeosd" to setOf("-enable"),
        "getflip" to emptySet(), "setflip" to setOf("-enable"),
        "getlooprecord" to emptySet(), "setlooprecord" to setOf("-enable"),
    )

    /** Builds a /cgi-bin/hi3510 URL for the given command. */
    fun url(
        endpoint: DeviceEndpoint,
        cgi: String,
        params: Map<String, String> = emptyMap(),
    ): HttpUrl = HisiLegacyTransport.url(endpoint, "/cgi-bin/hi3510", cgi, params, arguments)

    /** Parses device attributes and tags them with the Hi3510 protocol. */
    fun attributes(text: String): DeviceInfo =
        HisiProtocol.attributes(text).copy(protocol = CameraProtocol.HISILICON_HI3510)

    /**
     * Passes ::url so listing requests use the hi3510 path and this argument table. The generation
     * and the read callback are handed through unchanged.
     */
    suspend fun listVideos(
        endpoint: DeviceEndpoint,
        generation: Long,
        read: suspend (HttpUrl, Long) -> String,
    ): List<RemoteVideo> = HisiLegacyTransport.list(endpoint, generation, ::url, read)
}

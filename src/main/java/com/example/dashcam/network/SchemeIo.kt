package com.example.dashcam.network

import java.io.File
import java.io.IOException
import java.io.InputStream
import javax.net.SocketFactory
import okhttp3.HttpUrl

/**
 * Internal transport/resource boundary for protocol parsers. Implementations must fail rather
 * than substitute empty data when transport or a SDK-managed resource is unavailable.
 */
internal interface SchemeIo {
    val generation: Long
    fun checkCurrent()
    suspend fun get(url: HttpUrl, allowEmpty: Boolean = false): String
    suspend fun post(url: HttpUrl, body: String, contentType: String = "application/json"): String
    suspend fun writeGet(url: HttpUrl): String
    suspend fun bytes(url: HttpUrl, maxBytes: Long): ByteArray
    fun openAsset(path: String): InputStream = throw IOException("Camera SDK is unavailable.")
    val cacheDirectory: File get() = throw IOException("Camera cache is unavailable.")
    fun socketFactory(port: Int): SocketFactory = throw IOException("Camera sockets are unavailable.")
}

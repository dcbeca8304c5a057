/*
 * Loads the bundled native library once per process: it picks an ABI that matches the process
 * bitness and has a stored digest, checks the asset's size and SHA-256, keeps a verified copy in a
 * cache subdirectory, marks it read-only and loads it. Synchronization and the loaded flag make
 * calls after a success return at once, while any failure leaves the flag false so a later call
 * retries.
 */
package com.example.dashcam.network

import android.os.Build
import android.os.Process
import java.io.File
import java.io.IOException
import java.io.InputStream

/** Verifies the bundled GP SDK by SHA-256, copies it into the cache directory and loads it. */
internal object GpSdkLoader {
    private var loaded = false
    private val hashes = mapOf(
        "arm64-v8a" to "08b5fc47aaceeca6ff52b000c7ca7a28e98837a890b252ce5eaf5147369ea216",
        "armeabi-v7a" to "880fdc16a04453d1a2a321b5327af2491ff1ebb927a9ef01d8a9de2c72e38efa",
    )

    @Synchronized
    @Throws(IOException::class)
    fun load(io: SchemeIo) {
        if (loaded) return
        // A 64-bit process accepts only arm64-v8a and a 32-bit one only armeabi-v7a, taken in the
        // device's preference order.
        val abi = Build.SUPPORTED_ABIS.firstOrNull {
            it in hashes && (it == "arm64-v8a") == Process.is64Bit()
        } ?: throw IOException("This GP camera SDK requires an ARM Android device.")
        val bytes = io.openAsset("gp-sdk/$abi/libGPCam.so").use(InputStream::readBytes)
        if (bytes.size !in 200_000..500_000 || GpProtocol.hash(bytes) != hashes[abi])
            throw IOException("The bundled GP SDK could not be verified.")
        val directory = File(io.cacheDirectory, "gp-sdk-$abi").apply {
            if (!mkdirs() && !isDirectory) throw IOException("The GP SDK cache is unavailable.")
        }
        // The name embeds the first 12 digest characters, so a different digest never reuses an
        // old file.
        val destination = File(directory, "libGPCam-${hashes.getValue(abi).take(12)}.so")
        // A cached copy is rehashed, and a missing or mismatched copy is deleted before writing
        // because earlier runs leave it read-only.
        if (!destination.isFile || GpProtocol.hash(destination.readBytes()) != hashes[abi]) {
            destination.delete()
            destination.outputStream().use { it.write(bytes) }
        }
        if (!destination.setReadOnly()) throw IOException("The GP SDK could not be protected before loading.")
        try {
            // A LinkageError leaves loaded false and surfaces as IOException.
            System.load(destination.absolutePath)
            loaded = true
        } catch (error: LinkageError) {
            // An incompatible native library is reported as an I/O failure of this scheme.
            throw IOException("The supplied GP SDK is not compatible with this phone's native runtime. Other camera schemes remain available.", error)
        }
    }
}

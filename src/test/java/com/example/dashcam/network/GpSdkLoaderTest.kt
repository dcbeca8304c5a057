/*
 * Calls GpSdkLoader.load with a SchemeIo on which every network operation throws IOException, and
 * requires the load itself to fail with IOException rather than another exception type.
 */
package com.example.dashcam.network

import java.io.IOException
import okhttp3.HttpUrl
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GpSdkLoaderTest {
    // Without the device SDK (libGPCam.so) the GP scheme fails with an IOException, so discovery moves on.
    @Test
    fun missingSdkFailsAsIOException() {
        // generation is fixed at 1 and checkCurrent does nothing, so only the I/O calls can fail.
        val io = object : SchemeIo {
            override val generation = 1L
            override fun checkCurrent() = Unit
            override suspend fun get(url: HttpUrl, allowEmpty: Boolean) = throw IOException()
            override suspend fun post(url: HttpUrl, body: String, contentType: String) = throw IOException()
            override suspend fun writeGet(url: HttpUrl) = throw IOException()
            override suspend fun bytes(url: HttpUrl, maxBytes: Long) = throw IOException()
        }
        assertThrows(IOException::class.java) { GpSdkLoader.load(io) }
    }
}

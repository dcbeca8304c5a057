package com.example.dashcam

import StandInCamera
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test suite): the stand-in camera with a few demo
 * videos, the launcher activity under Robolectric, Wi-Fi from the host, a connect, and a screenshot
 * of the screen in target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @Test
    fun start() {
        val sd = Files.createTempDirectory("sd").toFile()
        listOf("Normal/FRONT_0001.MP4", "Normal/FRONT_0002.MP4", "Event/EVENT_0001.MP4").forEach {
            // Each video is 64 KiB of a repeating 0..255 byte ramp (i.toByte() wraps at 256); its
            // parent folder is created first.
            File(sd, it).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(64 * 1024) { i -> i.toByte() })
        }
        val camera = StandInCamera.start(0, sd)
        try {
            val activity = launchMain()
            connect(activity, camera.port)
            // FRONT_0002.MP4 is the last of the three demo files, so the list has arrived once it
            // shows.
            waitUntil { hasText(activity, "FRONT_0002.MP4") }
            repeat(20) { idle(); Thread.sleep(50) } // thumbnails arrive from the camera
            val view = activity.window.decorView
            // The bitmap is sized from the decor view's laid-out width and height, which come from
            // the configured screen qualifiers.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/app-start.png").absoluteFile
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
        } finally {
            camera.stop()
        }
    }
}

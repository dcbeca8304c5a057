/*
 * Wraps one camera media entry and turns it into a RemoteVideo keyed by a content hash.
 */
package com.example.dashcam.network

import com.example.dashcam.model.RemoteVideo
import com.example.dashcam.model.VideoKind
import java.util.Locale

internal data class GpMedia(val index: Int, val name: String, val sizeKiB: Int, val time: ByteArray) {
    /**
     * A zero byte separates the name from the time bytes before hashing.
     */
    val fingerprint: String get() = GpProtocol.hash(name.toByteArray() + byteArrayOf(0) + time + sizeKiB.toString().toByteArray())
    /**
     * The extension is lowercased, so CLIP.MP4 maps to /gp/<fingerprint>/video.mp4.
     */
    val path: String get() = "/gp/$fingerprint/video.${name.substringAfterLast('.').lowercase(Locale.ROOT)}"

    /**
     * Names containing lock or soso, in any case, become EMERGENCY.
     */
    fun video(): RemoteVideo = RemoteVideo(
        "gp-$fingerprint", path, name, GpProtocol.time(time), -1,
        if (name.contains("lock", true) || name.contains("soso", true)) VideoKind.EMERGENCY else VideoKind.NORMAL,
        "Unspecified channel",
    )
}

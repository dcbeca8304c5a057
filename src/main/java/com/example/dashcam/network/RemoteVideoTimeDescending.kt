package com.example.dashcam.network

import com.example.dashcam.model.RemoteVideo

private class RemoteVideoTimeDescending : Comparator<RemoteVideo> {
    override fun compare(a: RemoteVideo, b: RemoteVideo): Int = compareValues(b.timeMillis ?: 0L, a.timeMillis ?: 0L)
}

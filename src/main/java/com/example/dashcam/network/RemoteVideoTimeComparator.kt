package com.example.dashcam.network

import com.example.dashcam.model.RemoteVideo

class RemoteVideoTimeComparator<T> : Comparator<RemoteVideo> {
    override fun compare(a: RemoteVideo, b: RemoteVideo): Int {
        val at = a.timeMillis ?: 0L
        val bt = b.timeMillis ?: 0L
        // Newest first; a missing time counts as 0 and sorts after positive times.
        return bt.compareTo(at)
    }
}

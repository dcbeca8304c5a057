package com.example.dashcam.network

import com.example.dashcam.model.RemoteVideo
import kotlin.comparisons.compareValues

/** Orders videos newest first; videos without a time sort last. */
class TimeMillisDescendingComparator<T> : Comparator<T> {
    /**
     * A missing time maps to Long.MIN_VALUE, and with the arguments swapped those videos sort
     * last.
     */
    override fun compare(a: T, b: T): Int =
                compareValues((b as RemoteVideo).timeMillis ?: Long.MIN_VALUE, (a as RemoteVideo).timeMillis ?: Long.MIN_VALUE)
}

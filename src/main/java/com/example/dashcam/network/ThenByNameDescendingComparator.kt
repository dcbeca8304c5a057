package com.example.dashcam.network

import com.example.dashcam.model.RemoteVideo
import kotlin.comparisons.compareValues

class ThenByNameDescendingComparator<T>(
            private val baseComparator: Comparator<T>,
        ) : Comparator<T> {
            /**
             * The name, in descending order, is compared only when the base comparator reports a
             * tie.
             */
            override fun compare(a: T, b: T): Int =
                baseComparator.compare(a, b).let { previousCompare ->
                    if (previousCompare != 0) return previousCompare
                    compareValues((b as RemoteVideo).name, (a as RemoteVideo).name)
                }
        }

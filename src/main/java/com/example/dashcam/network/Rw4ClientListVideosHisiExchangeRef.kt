package com.example.dashcam.network

import okhttp3.HttpUrl

// Bound reference to this client's hisiExchange request, as used when listing videos.
internal fun Rw4Client.listVideosExchangeReference(): suspend (HttpUrl, Long) -> String = this::hisiExchange

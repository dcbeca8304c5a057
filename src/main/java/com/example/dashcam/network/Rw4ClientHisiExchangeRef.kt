package com.example.dashcam.network

import okhttp3.HttpUrl

// Bound reference to this client's hisiExchange request, as used by the HiSi controls.
internal fun Rw4Client.hisiControlsExchangeReference(): suspend (HttpUrl, Long) -> String = this::hisiExchange

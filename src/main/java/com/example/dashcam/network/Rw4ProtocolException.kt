package com.example.dashcam.network

import java.io.IOException

/** Failure while reading a camera HTTP API response. */
class Rw4ProtocolException(message: String, cause: Throwable? = null) :
    IOException(message, cause)

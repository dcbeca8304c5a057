/*
 * Signals a camera protocol error as an IOException.
 */
package com.example.dashcam.network

import java.io.IOException

class HisiProtocolException(message: String) : IOException(message)

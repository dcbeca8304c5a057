/*
 * Signals a malformed camera protocol response as an IOException.
 */
package com.example.dashcam.network

import java.io.IOException

internal class SchemeProtocolException(message: String) : IOException(message)

/*
 * Reports a Novatek protocol failure as an IOException that carries only a message.
 */
package com.example.dashcam.network

import java.io.IOException

class NovatekProtocolException(message: String) : IOException(message)

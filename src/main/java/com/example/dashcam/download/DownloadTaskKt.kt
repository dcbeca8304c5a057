@file:JvmName("DownloadTaskKt")

package com.example.dashcam.download

// Keeps non-blank, ASCII-only messages; anything else is replaced by the fallback.
fun englishDownloadError(message: String?, fallback: String): String =
    message?.takeIf { it.isNotBlank() && it.all { character -> character.code <= 0x7F } }
        ?: fallback

package com.example.dashcam

import java.util.Locale

/** Replaces dynamic text that is not printable ASCII with English fallbacks. */
object EnglishText {
    /**
     * Allows printable ASCII from space to tilde, plus newline and tab.
     */
    private fun isDisplaySafe(value: String): Boolean =
        value.all { character -> character in ' '..'~' || character == '\n' || character == '\t' }

    /**
     * Returns the trimmed message when it is non-blank and display-safe, otherwise [fallback].
     */
    fun error(message: String?, fallback: String): String =
        message?.trim()?.takeIf { it.isNotBlank() && isDisplaySafe(it) } ?: fallback

    /**
     * Keeps display-safe names; otherwise builds a name from the hash of the original and its
     * extension, defaulting to mp4.
     */
    fun fileName(name: String): String {
        if (name.isNotBlank() && isDisplaySafe(name)) return name
        // Keeps a short lowercase extension, e.g. "X.MOV" gives "mov"; a name without a dot or a
        // longer suffix gives "mp4".
        val extension = name.substringAfterLast('.', "mp4").lowercase(Locale.US)
            .takeIf { it.matches(Regex("[a-z0-9]{1,5}")) } ?: "mp4"
        // The same name always maps to the same hex, but different names can collide.
        return "Video_${Integer.toUnsignedString(name.hashCode(), 16)}.$extension"
    }
}

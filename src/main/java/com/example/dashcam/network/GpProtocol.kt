/*
 * Turns raw bytes and XML from the camera SDK into checked values: a status snapshot, file
 * metadata checks, timestamps, a filtered settings menu and a check that a cache path lies inside
 * a given root. The functions share no mutable state, and malformed input ends as an IOException
 * or a null. menu keeps only setting IDs found in the read-only labels map and uses the private
 * helpers child, hex and english to read element text, hexadecimal IDs and option names.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraSettingOption
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** Parsers and validators for data exchanged with the GP camera SDK. */
internal object GpProtocol {
    /**
     * The first flag reads bit 0 of byte 1 only in mode 0 and the last reads the same bit only in
     * mode 1, so [0, 1, 0x80] gives true, true, false; the raw bytes are stored as a copy.
     */
    fun state(data: ByteArray): GpState {
        if (data.size !in 3..4096) throw IOException("The camera returned an invalid GP status.")
        val mode = data[0].toInt() and 0xFF
        if (mode !in 0..4) throw IOException("The camera returned an unknown operating mode.")
        return GpState(
            mode,
            mode == 0 && data[1].toInt() and 1 != 0,
            data[2].toInt() and 0x80 != 0,
            mode == 1 && data[1].toInt() and 1 != 0,
            data.copyOf(),
        )
    }

    @Throws(IOException::class)
    fun validateMedia(media: GpMedia): GpMedia {
        // Rejecting separators, control characters, "." and ".." keeps the name a single path
        // segment, and time must be the 6 bytes that time() accepts.
        if (media.index !in 0..9_999 || media.name.isBlank() || media.name.length > 256 ||
            media.name.any { it == '/' || it == '\\' || it.code < 0x20 || it.code == 0x7F } ||
            media.name in setOf(".", "..") || media.sizeKiB < 0 || media.time.size != 6
        ) throw IOException("The camera returned invalid file metadata.")
        return media
    }

    /**
     * A name with no dot yields "", which is not in the set, so it counts as a video only with an
     * extension such as "clip.MP4" → "mp4".
     */
    fun isVideo(name: String) = name.substringAfterLast('.', "").lowercase(Locale.ROOT) in
        setOf("avi", "mov", "mp4", "ts", "mkv")

    /**
     * Produces 64 lowercase hex characters, the form GpSdkLoader compares against its stored
     * digests.
     */
    fun hash(data: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(data)
        .joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Bytes are unsigned; byte 0 is added to 2000 for the year, the rest are month, day, hour,
     * minute and second in the device's zone.
     */
    fun time(data: ByteArray): Long? = try {
        if (data.size != 6) null else
        LocalDateTime.of(
            2000 + (data[0].toInt() and 0xFF), data[1].toInt() and 0xFF,
            data[2].toInt() and 0xFF, data[3].toInt() and 0xFF,
            data[4].toInt() and 0xFF, data[5].toInt() and 0xFF,
        ).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    } catch (e: RuntimeException) {
        // An out-of-range field such as month 13 makes LocalDateTime.of throw DateTimeException, a
        // RuntimeException, so the result is null.
        null
    }

    fun menu(bytes: ByteArray): List<GpMenuItem> {
        // Empty input and anything over 1 MiB are refused before decoding.
        if (bytes.isEmpty() || bytes.size > 1_048_576)
            throw IOException("The camera menu is unavailable or too large.")
        val text = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
        // Documents declaring a DOCTYPE or ENTITY are refused before the parser sees them.
        if (Regex("<!DOCTYPE|<!ENTITY", RegexOption.IGNORE_CASE).containsMatchIn(text))
            throw IOException("The camera returned an unsupported menu document.")
        val factory = DocumentBuilderFactory.newInstance().apply {
            isExpandEntityReferences = false
        }
        val document = try {
            factory.newDocumentBuilder().parse(ByteArrayInputStream(text.toByteArray(Charsets.UTF_8)))
        } catch (failure: Exception) {
            throw IOException("The camera menu could not be read.", failure)
        }
        // Matches Setting elements at any depth, not only direct children.
        val settings = document.getElementsByTagName("Setting")
        if (settings.length > 512) throw IOException("The camera returned too many menu items.")
        val ids = mutableSetOf<Int>()
        return (0 until settings.length).mapNotNull { index ->
            val setting = settings.item(index) as? Element ?: return@mapNotNull null
            // The duplicate check runs before the labels filter, so a repeated unknown ID still
            // throws.
            val id = child(setting, "ID").hex(0xFFFF)?.also { if (!ids.add(it)) throw IOException(
                "The camera returned duplicate setting IDs.",
            ) } ?: return@mapNotNull null
            val label = labels[id] ?: return@mapNotNull null
            // A missing or non-hex Type gives null, which is not 0, so the setting is skipped.
            if (child(setting, "Type").hex(0xFF) != 0) return@mapNotNull null
            val values = setting.getElementsByTagName("Value")
            if (values.length > 64) throw IOException("The camera returned too many setting values.")
            val valueIds = mutableSetOf<Int>()
            GpMenuItem(id, label, (0 until values.length).map { valueIndex ->
                val value = values.item(valueIndex) as? Element
                    ?: throw IOException("Invalid camera menu value.")
                // The value ID is stored as a decimal string, so "0x1A" becomes "26".
                val valueId = child(value, "ID").hex(0xFF)?.also { if (!valueIds.add(it)) throw IOException(
                    "The camera returned duplicate setting values.",
                ) }?.toString() ?: throw IOException("Invalid camera menu value.")
                // The option index is its position in the Value list, and items with no options
                // are dropped.
                CameraSettingOption(
                    valueIndex,
                    english(child(value, "Name"), valueIndex),
                    valueId,
                )
            }).takeIf { it.options.isNotEmpty() }
        }
    }
    /**
     * Canonical paths resolve ".." and symlinks, and Path.startsWith compares whole elements, so a
     * sibling directory such as root2 does not pass as inside root; the root itself and empty or
     * oversized files are rejected.
     */
    fun ownedFile(root: File, rawPath: String, maxBytes: Long = Long.MAX_VALUE): File {
        if (rawPath.length > 4096 || rawPath.any { it.code < 0x20 || it.code == 0x7F })
            throw IOException("The camera SDK returned an invalid cache path.")
        val file = File(rawPath).canonicalFile
        val owned = root.canonicalFile
        if (!file.toPath().startsWith(owned.toPath()) || file == owned || !file.isFile ||
            file.length() !in 1..maxBytes
        ) throw IOException("The camera SDK did not return a completed private file.")
        return file
    }

    /**
     * Parsing as Long lets "0xFFFFFFFF" fail the limit check instead of overflowing; "0x201" with
     * limit 0xFFFF gives 513.
     */
    private fun String.hex(limit: Int): Int? {
        if (!matches(Regex("0[xX][0-9a-fA-F]{1,8}"))) return null
        return substring(2).toLongOrNull(16)
            ?.takeIf { it in 0..limit.toLong() }
            ?.toInt()
    }
    /**
     * Only direct child elements are searched, and a missing tag yields "", which hex rejects.
     */
    private fun child(parent: Element, name: String) =
        (0 until parent.childNodes.length).map { parent.childNodes.item(it) }
            .filterIsInstance<Element>().firstOrNull { it.tagName == name }?.textContent?.trim().orEmpty()
    /**
     * Prefers the eighth ';'-separated part, then the first printable one; "a;b" gives "a", and a
     * result over 120 characters falls back to a 1-based "Option n".
     */
    private fun english(raw: String, index: Int): String {
        val parts = raw.split(';')
        return (parts.getOrNull(7)?.takeIf(::isPrintable) ?: parts.firstOrNull {
            isPrintable(it)
        })?.takeIf { it.length <= 120 } ?: "Option ${index + 1}"
    }
    private fun isPrintable(value: String) = value.isNotBlank() && value.all { it.code in 0x20..0x7E }
    /**
     * Setting IDs absent here never appear in menu output.
     */
    val labels = mapOf(
        0 to "Video resolution",
        3 to "Loop recording duration",
        5 to "Record audio",
        6 to "Date stamp",
        0x201 to "Screen timeout",
    )
}

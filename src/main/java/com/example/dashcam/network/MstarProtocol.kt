/*
 * Builds Config.cgi request URLs for a camera endpoint and turns the camera's plain-text and XML
 * replies into checked key/value maps, stream URLs, video pages and settings menus. Callers first
 * build a URL with command or listing, fetch it elsewhere, then pass the body to values,
 * acknowledge, stream, files or menus. Text replies go through values, which requires a final OK
 * line. XML replies go through xml, which refuses DOCTYPE and entity declarations before parsing.
 * Malformed replies raise SchemeProtocolException, and file paths pass through path and
 * Rw4Urls.validatePath before they reach RemoteVideo ids or thumbnails.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraSettingOption
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.RemoteVideo
import com.example.dashcam.model.VideoKind
import java.io.StringReader
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.HttpUrl
import org.w3c.dom.Element
import org.xml.sax.InputSource

object MstarProtocol {
    /**
     * Membership is an exact string match, so entries such as "Camera.Menu.*" match only that
     * literal property name.
     */
    private val safeProperties = setOf(
        "Camera.Preview.RTSP.av", "Camera.Menu.FWversion", "Camera.Menu.*",
        "Camera.Preview.MJPEG.status.*", "Camera.Preview.Source.1.Camid",
        "Video", "Playback", "Videores", "LoopingVideo", "GSensor",
        "RecordWithAudio", "DateLogoStamp", "Flicker", "Exposure", "AWB", "MTD"
    )

    /**
     * The action defaults to get without a value and set with one, and "setcamid" must be passed
     * explicitly; for example, property "Video" with value "record" yields
     * /cgi-bin/Config.cgi?action=set&property=Video&value=record.
     */
    fun command(endpoint: DeviceEndpoint, property: String, value: String? = null, action: String = if (value == null) "get" else "set"): HttpUrl {
        if (property !in safeProperties || action !in setOf("get", "set", "setcamid")) throw SchemeProtocolException("Unsupported MStar camera command.")
        // A null value skips this check and leaves out the value parameter, while a given value
        // must be 1 to 256 characters with no control characters below 0x20.
        if (value != null && !(value.isNotEmpty() && value.length <= 256 && value.none { it.code < 0x20 })) throw SchemeProtocolException("Unsupported MStar camera command.")
        return Rw4Urls.base(endpoint).newBuilder().encodedPath("/cgi-bin/Config.cgi")
            .addQueryParameter("action", action).addQueryParameter("property", property).apply { value?.let { addQueryParameter("value", it) } }.build()
    }

    /**
     * The camera index 0, 1 or 2 selects dir, reardir or trddir, and pages hold 32 entries; camera
     * 1, folder Event, from 32 gives action=reardir&property=Event&format=all&count=32&from=32.
     */
    fun listing(endpoint: DeviceEndpoint, camera: Int, folder: String, from: Int): HttpUrl {
        if (!(camera in 0..2 && folder in setOf("DCIM", "Event") && from in 0..10_000)) throw SchemeProtocolException("Invalid MStar file request.")
        val action = listOf("dir", "reardir", "trddir")[camera]
        return Rw4Urls.base(endpoint).newBuilder().encodedPath("/cgi-bin/Config.cgi")
            .addQueryParameter("action", action).addQueryParameter("property", folder)
            .addQueryParameter("format", "all").addQueryParameter("count", "32")
            .addQueryParameter("from", from.toString()).build()
    }

    /**
     * Lines are trimmed and blank ones dropped, and the reply must end with OK and contain no line
     * starting with ERROR in any case. Only lines with '=' become entries, split at the first '=',
     * so "Camera.Preview.RTSP.av=2" then "OK" gives {Camera.Preview.RTSP.av=2}; empty values are
     * allowed.
     */
    fun values(text: String): Map<String, String> {
        bounded(text)
        val lines = text.trim().lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
        if (!(lines.lastOrNull() == "OK" && lines.none { it.startsWith("ERROR", ignoreCase = true) })) throw SchemeProtocolException("The MStar camera rejected the request.")
        return buildMap {
            lines.filter { it.contains('=') }.forEach { line ->
                val key = line.substringBefore('=').trim()
                val value = line.substringAfter('=').trim()
                // Duplicate keys are rejected as well.
                if (!(key.isNotEmpty() && key.length <= 128 && value.length <= 4_096 && put(key, value) == null)) throw SchemeProtocolException("The camera returned invalid MStar values.")
            }
        }
    }

    fun acknowledge(text: String) {
        // Carriage returns are stripped, so "0\r\nOK\r\n" passes, but any extra line or other
        // status code fails.
        if (text.replace("\r", "").trim() != "0\nOK") throw SchemeProtocolException("The MStar camera did not acknowledge the change.")
    }

    fun stream(endpoint: DeviceEndpoint, text: String): String {
        val path = when (values(text)["Camera.Preview.RTSP.av"]?.toIntOrNull()) {
            1 -> "av1"; 2 -> "v1"; 3 -> "av2"; 4 -> "av4"
            else -> throw SchemeProtocolException("The camera did not provide a supported live stream.")
        }
        return "rtsp://${Rw4Urls.base(endpoint).host}:554/liveRTSP/$path"
    }

    fun path(raw: String): String {
        // Backslashes become slashes and a leading slash is added, so "SD\Normal\a.mp4" becomes
        // "/SD/Normal/a.mp4".
        val normalized = raw.replace('\\', '/').let { if (it.startsWith('/')) it else "/$it" }
        // Scheme separators, query and fragment markers are refused before the shared path check.
        if (!(normalized.length <= 4_096 && "://" !in normalized && '?' !in normalized && '#' !in normalized)) throw SchemeProtocolException("The camera returned an unsafe file path.")
        Rw4Urls.validatePath(normalized)
        return normalized
    }

    // Thumbnails live under /thumb, keeping the path from the slash after "SD".
    fun thumbnail(path: String): String? { Rw4Urls.validatePath(path); return when { "SD/" in path -> "/thumb${path.substring(path.lastIndexOf("SD/") + 2)}"; "mmc/" in path -> "/thumb$path"; else -> null } }

    fun files(text: String, camera: Int, folder: String): FilePage {
        val root = xml(text)
        // An html or error root element means the camera sent an error page instead of a listing.
        if (!(!root.tagName.equals("html", ignoreCase = true) && !root.tagName.contains("error", ignoreCase = true))) throw SchemeProtocolException("The camera returned an invalid video list.")
        val nodes = root.getElementsByTagName("file"); if (nodes.length > 1_000) throw SchemeProtocolException("The camera returned too many files in one page.")
        // This collects the normalized path of every file node, including ones later skipped for
        // their extension.
        val rawPaths = mutableListOf<String>()
        val videos = buildList {
            for (i in 0 until nodes.length) {
                val node = nodes.item(i) as? Element ?: continue
                val rawPath = text(node, "name") ?: throw SchemeProtocolException("The camera returned a file without a path.")
                val normalized = path(rawPath).also(rawPaths::add)
                val name = normalized.substringAfterLast('/')
                val extension = name.substringAfterLast('.', "").lowercase(Locale.US)
                if (extension !in setOf("mp4", "mov", "avi", "ts", "mkv", "m4v")) continue
                // A missing, unparsable or negative size becomes null.
                val size = text(node, "size")?.toLongOrNull()?.takeIf { it >= 0 }
                // Times are read in the device's default zone, and an unparsable time gives null
                // instead of failing the page.
                val timestamp = text(node, "time")?.let { runCatching { LocalDateTime.parse(it, DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }.getOrNull() }
                // Outside the Event folder, any attribute other than "RW" marks a protected recording.
                val kind = if (folder == "Event") VideoKind.EMERGENCY else text(node, "attr")?.let { if (it == "RW") VideoKind.NORMAL else VideoKind.EMERGENCY } ?: VideoKind.NORMAL
                // The id joins the camera index and normalized path, and the display name is
                // chosen by the same index.
                add(RemoteVideo("mstar:$camera:$normalized", normalized, name, timestamp, camera, kind, listOf("Front", "Rear", "Camera 3")[camera], size, thumbnail(normalized)))
            }
        }
        // count is the number of file nodes in the reply, so it can be larger than videos.size.
        return FilePage(videos, nodes.length, rawPaths)
    }

    fun menus(text: String): List<Menu> {
        // The root tag must be exactly "camera", compared case-sensitively.
        val root = xml(text); if (root.tagName != "camera") throw SchemeProtocolException("The camera returned an invalid settings menu.")
        val nodes = root.getElementsByTagName("menu"); if (nodes.length > 128) throw SchemeProtocolException("The camera returned too many settings.")
        return (0 until nodes.length).map { index ->
            val menu = nodes.item(index) as Element
            // getElementsByTagName searches all descendants, so nested items also count toward the
            // 128 limit.
            val items = menu.getElementsByTagName("item"); if (items.length > 128) throw SchemeProtocolException("The camera returned too many setting values.")
            Menu(menu.getAttribute("title"), (0 until items.length).map { itemIndex ->
                val item = items.item(itemIndex) as Element
                val value = item.textContent.trim()
                if (!(value.isNotEmpty() && value.length <= 256 && value.none { it.code < 0x20 })) throw SchemeProtocolException("The camera returned an invalid setting value.")
                // Label falls back from a printable id to a printable value, then to a numbered name.
                val label = item.getAttribute("id").trim().takeIf { it.isNotEmpty() && it.all { character -> character in ' '..'~' } }
                    ?: value.takeIf { it.all { character -> character in ' '..'~' } } ?: "Option ${itemIndex + 1}"
                // The option index is the item's position within its own menu.
                CameraSettingOption(itemIndex, label, value)
            })
        }
    }

    /**
     * This returns the trimmed text of the first descendant with that tag, or null when none
     * exists.
     */
    private fun text(element: Element, name: String): String? = element.getElementsByTagName(name).item(0)?.textContent?.trim()
    /**
     * This caps replies at 1,048,576 characters and rejects blank ones.
     */
    private fun bounded(text: String) { if (!(text.length <= 1_048_576 && text.isNotBlank())) throw SchemeProtocolException("The camera returned an invalid MStar response.") }
    private fun xml(text: String): Element {
        // The text check runs before any parsing, and the parser features are set inside
        // runCatching because not every parser supports them.
        bounded(text); if (text.contains("<!DOCTYPE", true) || text.contains("<!ENTITY", true)) throw SchemeProtocolException("The camera returned unsafe XML.")
        // Any parser failure is rethrown as a protocol error with a fixed message.
        return try {
            DocumentBuilderFactory.newInstance().apply {
                isExpandEntityReferences = false
                runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            }.newDocumentBuilder().parse(InputSource(StringReader(text))).documentElement
        } catch (_: Exception) { throw SchemeProtocolException("The camera returned invalid MStar XML.") }
    }

    /**
     * paths holds normalized paths, not the raw text from the reply.
     */
    data class FilePage(val videos: List<RemoteVideo>, val count: Int, val paths: List<String>)
    data class Menu(val title: String, val options: List<CameraSettingOption>)
}

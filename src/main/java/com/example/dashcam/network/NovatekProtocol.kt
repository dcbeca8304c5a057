/*
 * Builds query URLs for the camera's HTTP command interface and turns its XML replies into model
 * objects. Each parser first passes the text through document, which refuses oversized input or
 * any DTD and caps the element count. It then checks the Cmd/Status acknowledgement with
 * requireAck before reading fields through direct (immediate children) or unique (any depth); both
 * throw when a field is repeated. menu, statuses and recording feed settings, which joins them
 * into CameraSetting values. The object holds no mutable state, and parse failures surface as
 * NovatekProtocolException.
 */
package com.example.dashcam.network

import com.example.dashcam.model.CameraSetting
import com.example.dashcam.model.CameraSettingOption
import com.example.dashcam.model.DeviceEndpoint
import com.example.dashcam.model.LiveFormat
import com.example.dashcam.model.RemoteVideo
import com.example.dashcam.model.VideoKind
import java.io.ByteArrayInputStream
import java.net.URI
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.HttpUrl
import org.w3c.dom.Element

object NovatekProtocol {
    /**
     * Insertion order matters: settings() walks this map, so its order is the order of the
     * returned list. Its keys are also the commands that command() accepts with a parameter.
     */
    val settingNames = linkedMapOf(
        2002 to "Video resolution",
        2003 to "Loop recording",
        2004 to "",
        2005 to "Exposure",
        2006 to "Motion detection",
        2007 to "Record audio",
        2008 to "Date stamp",
        2011 to "G-sensor sensitivity",
        3009 to "TV format",
        3103 to "Power frequency",
        9992 to "Screen timeout"
    )

    /**
     * Commands that command() accepts only without a parameter. Several parsers below require an
     * acknowledgement for one of them: 3012 in version, 8567 in product, 3015 in files, 3016 in
     * heartbeat and 2016 in recording.
     */
    private val reads = setOf(3002, 3012, 3014, 3015, 3016, 3030, 3031, 2016, 2019, 8567)
    /**
     * 1 shl 20 is 1,048,576. document() compares it with String.length, so the limit counts UTF-16
     * characters rather than bytes.
     */
    private const val MAX_RESPONSE = 1 shl 20
    /**
     * Compared with the count of File elements anywhere in the tree, before any of them is read.
     */
    private const val MAX_FILES = 10_000
    /**
     * Matched against the lowercased text after the last dot of a normalized path; files without a
     * match are left out of the list.
     */
    private val videoExtensions = setOf("", "", "", "", "", "", "", "")

    /**
     * With no parameter, only commands in reads pass. With a parameter, settingNames keys and
     * 2001, 2015, 3001 and 3028 pass, and the value must fit 0..65535. For example, 3001 with 2
     * builds a URL while 3001 with 3 throws. The query is then custom=1, cmd=N, then the parameter
     * if present, then str=all for 3031.
     */
    fun command(endpoint: DeviceEndpoint, command: Int, parameter: Int? = null): HttpUrl {
        val supported = if (parameter == null) command in reads else command in settingNames || command in setOf(2001, 2015, 3001, 3028)
        if (!supported) throw NovatekProtocolException("Unsupported camera command.")
        if (parameter != null && parameter !in 0..65535) throw NovatekProtocolException("Unsupported camera command.")
        // These commands only take a small fixed set of values.
        if (command in setOf(2001, 2015) && parameter !in 0..1) throw NovatekProtocolException("Unsupported camera command.")
        if (command == 3001 && parameter !in 0..2) throw NovatekProtocolException("Unsupported camera command.")
        return Rw4Urls.base(endpoint).newBuilder()
            .encodedPath("/")
            .addQueryParameter("custom", "1")
            .addQueryParameter("cmd", command.toString())
            .apply {
                parameter?.let { addQueryParameter("", it.toString()) }
                if (command == 3031) addQueryParameter("str", "all")
            }
            .build()
    }

    /**
     * Needs an acknowledgement of 3012 and at most one String element in the whole tree. A missing
     * or blank value, or one over 512 characters, throws instead of returning.
     */
    fun version(text: String): String {
        val root = document(text)
        requireAck(root, 3012)
        val value = unique(root, "String").orEmpty()
        if (value.isBlank() || value.length > 512) throw NovatekProtocolException("The camera did not return its Novatek firmware version.")
        return value
    }

    /**
     * After the 8567 acknowledgement, returns null when there is no String element; otherwise it
     * takes one piece of the split value, keeping it only if it is non-blank and at most 128
     * characters.
     */
    fun product(text: String): String? {
        val root = document(text)
        requireAck(root, 8567); val numeric = unique(root, "String") ?: return null
        return numeric.split(*charArrayOf()).getOrNull(5)
            ?.takeIf { it.isNotBlank() && it.length <= 128 }
    }

    /**
     * Parses the reply and throws unless its single Cmd equals command and its Status is 0.
     */
    fun acknowledge(text: String, command: Int) = requireAck(document(text), command)

    fun heartbeat(text: String) = acknowledge(text, 3016)

    /**
     * Unlike acknowledge, this does not throw on a bad status. It is true only when Cmd matches
     * and Status parses to a nonzero integer, so a missing or non-numeric Status yields false.
     * Malformed XML or a duplicated field still throws.
     */
    fun rejected(text: String, command: Int): Boolean {
        val root = document(text)
        return unique(root, "Cmd")?.toIntOrNull() == command && unique(root, "Status")?.toIntOrNull()?.let { it != 0 } == true
    }

    fun files(text: String): List<RemoteVideo> {
        // The acknowledgement is checked only when the root has a direct Cmd child, so a bare list
        // without one is accepted.
        val root = document(text); if (direct(root, "Cmd") != null) requireAck(root, 3015)
        // getElementsByTagName searches the whole subtree, so File elements nested at any depth
        // are counted and read.
        val nodes = root.getElementsByTagName("File")
        if (nodes.length > MAX_FILES) throw NovatekProtocolException("The camera returned too many video files.")
        // Keyed by normalized path: a later File with the same path replaces the earlier entry.
        // The final sort decides the order.
        val videos = linkedMapOf<String, RemoteVideo>()
        repeat(nodes.length) { index ->
            val node = nodes.item(index) as? Element ?: return@repeat
            // A File without FPATH aborts the entire listing, not just that entry.
            val raw = direct(node, "FPATH") ?: throw NovatekProtocolException("The camera returned a video without a file path.")
            val remotePath = normalizePath(raw); val extension = remotePath.substringAfterLast('.').lowercase()
            if (extension !in videoExtensions) return@repeat
            val name = remotePath.substringAfterLast('/')
            // A negative or non-numeric SIZE becomes null rather than failing the listing.
            val size = direct(node, "SIZE")?.toLongOrNull()?.takeIf { it >= 0 }
            val attributes = direct(node, "ATTR")?.toIntOrNull()
            val kind = when {
                attributes == 33 -> VideoKind.EMERGENCY
                remotePath.uppercase().split(*charArrayOf()).contains("") -> VideoKind.EMERGENCY
                else -> VideoKind.NORMAL
            }
            // Depends only on the normalized path, so the same file gets the same id on every
            // refresh. The first 12 bytes of the SHA-256 digest are each masked to 0..255 before
            // formatting.
            val identity = MessageDigest.getInstance("SHA-256").digest(remotePath.toByteArray(Charsets.UTF_8)).take(12).joinToString("") { "".format(Locale.ROOT, it.toInt() and 255) }
            // The timestamp is taken from the TIME field when it parses, otherwise from the file
            // name.
            videos[remotePath] = RemoteVideo("novatek-$identity", remotePath, name, timestamp(direct(node, "TIME"), name), -1, kind, "Unspecified channel", size, remotePath)
        }
        // Throws only when there were no File elements and neither the root nor the tree shows a
        // recognized list container. A recognized but empty list returns an empty result.
        if (nodes.length == 0 && root.tagName !in setOf("LIST", "AllFile", "", "FileList") && root.getElementsByTagName("").length == 0 && root.getElementsByTagName("AllFile").length == 0) throw NovatekProtocolException("The camera did not return a supported video list. Stop recording in Camera settings, then refresh videos.")
        // Newest first. Entries without a parsable time use Long.MIN_VALUE, so they sink to the
        // end, and ties are ordered by name descending.
        return videos.values.sortedWith(compareByDescending<RemoteVideo> { it.timeMillis ?: Long.MIN_VALUE }.thenByDescending { it.name })
    }

    /**
     * Download URL for the file with custom=1 and cmd=4001 appended.
     */
    fun thumbnailUrl(endpoint: DeviceEndpoint, path: String): HttpUrl = Rw4Urls.download(endpoint, path).newBuilder().addQueryParameter("custom", "1").addQueryParameter("cmd", "4001").build()

    /**
     * Rejects blank text, paths over 4096 characters, anything containing "://", and paths
     * starting with two slashes or two backslashes. When the drive pattern matches, the first two
     * characters are dropped. Any remaining colon is then rejected.
     */
    fun normalizePath(raw: String): String {
        if (!(raw.isNotBlank() && raw.length <= 4096 && "://" !in raw && !raw.startsWith("//") && !raw.startsWith("\\\\"))) throw NovatekProtocolException("The camera returned an unsafe video path.")
        val drive = Regex("").find(raw)
        val withoutDrive = if (drive != null) raw.substring(2) else raw
        if (':' in withoutDrive) throw NovatekProtocolException("The camera returned an unsafe video path.")
        // Backslashes become slashes and a leading slash is added. The result is then checked by
        // Rw4Urls.validatePath before it is returned.
        val slashPath = withoutDrive.replace('\\', '/').let { if (it.startsWith('/')) it else "/$it" }
        Rw4Urls.validatePath(slashPath)
        return slashPath
    }

    /**
     * Items with a missing or non-numeric Cmd are skipped. Only settingNames commands and 3028 are
     * kept.
     */
    fun menu(text: String, resolutionText: String? = null): Map<Int, CameraMenuEntry> {
        val nodes = document(text).getElementsByTagName("Item")
        if (nodes.length > 256) throw NovatekProtocolException("The camera menu exceeds the supported size.")
        val result = linkedMapOf<Int, CameraMenuEntry>()
        repeat(nodes.length) { itemIndex ->
            val item = nodes.item(itemIndex) as? Element ?: return@repeat; val command = direct(item, "Cmd")?.toIntOrNull() ?: return@repeat
            // result holds only kept commands, so a repeat of an ignored command passes silently,
            // while a repeat of a kept one throws.
            if (result.containsKey(command)) throw NovatekProtocolException("The camera returned duplicate menu commands.")
            if (command !in settingNames && command != 3028) return@repeat
            // Option elements are gathered at any depth under the item.
            val optionNodes = item.getElementsByTagName("Option")
            if (optionNodes.length > 64) throw NovatekProtocolException("The camera returned too many setting options.")
            val options = buildList<CameraSettingOption> {
                repeat(optionNodes.length) { optionIndex ->
                    val option = optionNodes.item(optionIndex) as? Element ?: return@repeat
                    // Options with an out-of-range Index or a label outside 1..128 characters are
                    // dropped silently. A repeated Index throws.
                    val index = direct(option, "Index")?.toIntOrNull()?.takeIf { it in 0..65535 } ?: return@repeat
                    val label = direct(option, "")?.takeIf { it.length in 1..128 } ?: return@repeat
                    if (any { it.index == index }) throw NovatekProtocolException("The camera returned duplicate setting values.")
                    // optionLabel receives the option's position in the list, not its Index value.
                    val mapped = optionLabel(label, optionIndex, command)
                    add(CameraSettingOption(index, mapped, label))
                }
            }
            // The entry is kept even when every option was dropped.
            result[command] = CameraMenuEntry(command, direct(item, "Name").orEmpty(), options)
        }
        // The separate resolution list reads Name as the label. It replaces any 2002 entry from
        // the main menu only if at least one valid choice survives.
        resolutionText?.let { resolutionXml ->
            val choices = document(resolutionXml).getElementsByTagName("Item")
            if (choices.length > 64) throw NovatekProtocolException("The camera returned too many resolution options.")
            val options = buildList<CameraSettingOption> {
                repeat(choices.length) { choiceIndex ->
                    val choice = choices.item(choiceIndex) as? Element ?: return@repeat
                    val index = direct(choice, "Index")?.toIntOrNull()?.takeIf { it in 0..65535 } ?: return@repeat
                    val label = direct(choice, "Name")?.takeIf { it.length in 1..128 } ?: return@repeat
                    if (any { it.index == index }) throw NovatekProtocolException("The camera returned duplicate resolution values.")
                    add(CameraSettingOption(index, optionLabel(label, choiceIndex, 2002), label))
                }
            }; if (options.isNotEmpty()) result[2002] = CameraMenuEntry(2002, "Video resolution", options)
        }
        return result
    }

    /**
     * Cmd and Status are paired by document order across the whole tree: the nth Cmd goes with the
     * nth Status. For example, Cmd 2002, 2003 with Status 1, 0 gives {2002=1, 2003=0}. The counts
     * must match, be nonzero and be at most 512.
     */
    fun statuses(text: String): Map<Int, Int> {
        val root = document(text)
        val commands = root.getElementsByTagName("Cmd")
        val values = root.getElementsByTagName("Status")
        if (!(commands.length != 0 && commands.length == values.length && commands.length <= 512)) throw NovatekProtocolException("The camera did not provide its current settings.")
        return linkedMapOf<Int, Int>().also { result ->
            repeat(commands.length) { index ->
                val command = commands.item(index).textContent.trim().toIntOrNull() ?: throw NovatekProtocolException("The camera returned an invalid setting command.")
                val value = values.item(index).textContent.trim().toIntOrNull() ?: throw NovatekProtocolException("The camera returned an invalid setting state.")
                // A repeated command throws, as does a negative value for 3014.
                if (result.containsKey(command) || (command == 3014 && value < 0)) throw NovatekProtocolException("The camera returned invalid setting states.")
                result[command] = value
            }
        }
    }

    fun recording(text: String): Boolean {
        val root = document(text)
        requireAck(root, 2016)
        // The Value is read as a Long. A missing or negative value throws, 0 means not recording,
        // and any positive value means recording.
        return unique(root, "Value")?.toLongOrNull()?.takeIf { it >= 0 }?.let { it > 0L } ?: throw NovatekProtocolException("The camera recording state could not be verified.")
    }

    /**
     * Output follows settingNames order, so 3028 never appears even when the menu has it, and
     * commands absent from the menu are skipped. A status that matches no option index becomes
     * null. The final flag is true only when recording is known to be false, the value is
     * recognized and there are at least two options.
     */
    fun settings(menu: Map<Int, CameraMenuEntry>, statuses: Map<Int, Int>, recording: Boolean?): List<CameraSetting> = settingNames.mapNotNull { (command, name) ->
        val entry = menu[command] ?: return@mapNotNull null
        val value = statuses[command]?.takeIf { status -> entry.options.any { it.index == status } }
        CameraSetting(command, name, entry.options, value, recording == false && value != null && entry.options.size >= 2)
    }

    fun streamUrl(endpoint: DeviceEndpoint, text: String? = null): String {
        // Used when no reply is given or the reply has no usable MovieLiveViewLink.
        val fallback = "" + Rw4Urls.base(endpoint).host + ":554/hello.mov"
        if (text == null) return fallback
        val link = unique(document(text), "MovieLiveViewLink")
        if (link.isNullOrBlank()) return fallback
        val uri = try {
            URI(link)
        } catch (e: Exception) {
            throw NovatekProtocolException("The camera returned an invalid live stream address.")
        }
        val path = uri.path.orEmpty()
        val isSupportedRtsp = uri.scheme.equals("", true) && (uri.port == 554 || uri.port == -1)
        val isSupportedMjpeg = uri.scheme.equals("http", true) && uri.port == 8192
        // The link is accepted in two forms: the first scheme on port 554 or no port, or http on
        // port 8192. Its host must equal the endpoint's, with no user info or fragment, path and
        // query each at most 2048 characters, and no control characters. The first form also needs
        // a non-blank path and no query.
        if (!((isSupportedRtsp || isSupportedMjpeg) && uri.host == endpoint.host && uri.userInfo == null && uri.fragment == null && path.length <= 2048 && (uri.rawQuery?.length ?: 0) <= 2048 && path.none { it.code < 32 || it == '\\' } && link.none { it.code < 32 || it.code == 127 } && (!isSupportedRtsp || (path.isNotBlank() && uri.rawQuery == null)))) throw NovatekProtocolException("This firmware did not offer a supported local live stream.")
        // A path other than "/" must additionally pass Rw4Urls.validatePath.
        if (path.isNotEmpty() && uri.path != "/") Rw4Urls.validatePath(uri.path)
        return link
    }

    fun streamFormat(url: String): LiveFormat = if (url.startsWith("http://", ignoreCase = true)) LiveFormat.MJPEG else LiveFormat.RTSP

    /**
     * Tries the raw TIME value first, then a match in the file name, each against every pattern
     * with STRICT resolution; the first success wins. The time is read in the system default zone,
     * so the same text gives different millis on devices set to different zones. Returns null when
     * nothing parses.
     */
    private fun timestamp(raw: String?, name: String): Long? {
        val candidates = listOfNotNull(raw, Regex("").find(name)?.value)
        val formats = listOf("", "", "")
        for (value in candidates) for (format in formats) try {
            return LocalDateTime.parse(value, DateTimeFormatter.ofPattern(format).withResolverStyle(ResolverStyle.STRICT)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
        }
        return null
    }

    /**
     * For 3028 the label is ignored and the 1-based position is used. Otherwise the label is
     * uppercased with spaces removed and known words are mapped, so "medium " becomes "Medium". An
     * unknown label is kept as is if it is at most 100 printable ASCII characters, otherwise it
     * becomes "Option n".
     */
    private fun optionLabel(raw: String, index: Int, command: Int): String {
        if (command == 3028) return "Camera ${index + 1}"
        return when (raw.uppercase(Locale.US).replace(" ", "")) {
            "" -> ""; "OFF" -> "Off"
            "HIGH" -> "High"; "MIDDLE", "MEDIUM" -> "Medium"; "" -> ""; "" -> ""
            "" -> "Off"; "" -> "High"; "" -> "Medium"; "" -> ""
            else -> if (raw.length <= 100 && raw.all { it.code in 32..126 }) raw else "Option ${index + 1}"
        }
    }

    /**
     * Cmd and Status may each appear at most once anywhere in the tree. A missing or non-numeric
     * value, or a nonzero Status, throws.
     */
    private fun requireAck(root: Element, cmd: Int) {
        if (!(unique(root, "Cmd")?.toIntOrNull() == cmd && unique(root, "Status")?.toIntOrNull() == 0)) throw NovatekProtocolException("The camera rejected the request or did not confirm it.")
    }

    /**
     * Looks only at immediate element children with exactly this tag. Returns the trimmed text,
     * null when there is none, and throws on two or more.
     */
    private fun direct(parent: Element, name: String): String? {
        val matches = (0 until parent.childNodes.length).mapNotNull { parent.childNodes.item(it) as? Element }.filter { it.tagName == name }
        if (matches.size > 1) throw NovatekProtocolException("The camera returned duplicate XML fields.")
        return matches.firstOrNull()?.textContent?.trim()
    }

    /**
     * Searches the whole subtree, so a Cmd nested inside a list entry also counts toward the
     * duplicate check.
     */
    private fun unique(parent: Element, name: String): String? {
        val matches = parent.getElementsByTagName(name); if (matches.length > 1) throw NovatekProtocolException("The camera returned duplicate XML fields.")
        return matches.item(0)?.textContent?.trim()
    }

    /**
     * The length and DTD checks run before parsing. The parser is namespace-unaware, so prefixed
     * tags keep their prefix in tagName.
     */
    private fun document(xml: String): Element {
        // Any DTD is refused up front, so no entities can be declared or expanded.
        if (xml.length > MAX_RESPONSE || Regex("""<!\s*(?:DOCTYPE|ENTITY)""", RegexOption.IGNORE_CASE).containsMatchIn(xml)) throw NovatekProtocolException("The camera returned an invalid XML response.")
        return try {
            DocumentBuilderFactory.newInstance().apply {
                isExpandEntityReferences = false; isNamespaceAware = false
            }.newDocumentBuilder().parse(ByteArrayInputStream(xml.removePrefix("").toByteArray())).documentElement.also {
                // Counts every element after parsing and rejects trees with more than 100,000.
                if (it.getElementsByTagName("*").length > 100_000) throw NovatekProtocolException("The camera XML response is too large.")
            }
        } catch (error: NovatekProtocolException) {
            throw error
        } catch (e: Exception) {
            throw NovatekProtocolException("The camera returned an invalid XML response.")
        }
    }
}

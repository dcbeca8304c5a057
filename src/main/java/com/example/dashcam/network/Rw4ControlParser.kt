package com.example.dashcam.network

import com.example.dashcam.model.CameraSetting
import com.example.dashcam.model.CameraSettingOption
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON replies of the RW4 controls: menu (cmd 3031), current values (2002), recording state (2005),
 * rear camera (2006) and write acknowledgements, e.g. {"cmd":2005,"status":0,"value":1}.
 */
object Rw4ControlParser {
    val settingNames = linkedMapOf(
        2002 to "Video resolution",
        2003 to "Loop recording",
        2005 to "Exposure",
        2006 to "Motion detection",
        2007 to "Record audio",
        2008 to "Date stamp",
        2011 to "G-sensor sensitivity",
        3009 to "TV format",
        3103 to "Power frequency",
        9992 to "Screen timeout",
    )

    fun acknowledge(text: String, command: Int) {
        reply(text, command)
    }

    // {"menu":[{"cmd":2002,"name":"Resolution","options":[{"index":0,"id":"1080P"}]}]}
    fun menu(text: String): Map<Int, CameraMenuEntry> = parse {
        val items = objectFrom(text).getJSONArray("menu")
        if (items.length() > 256) throw Rw4ProtocolException("The camera menu exceeds the supported size.")
        val result = linkedMapOf<Int, CameraMenuEntry>()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val command = item.getInt("cmd")
            if (result.containsKey(command)) throw Rw4ProtocolException("The camera returned duplicate menu commands.")
            if (command !in settingNames && command != 3028) continue
            val optionList = item.getJSONArray("options")
            if (optionList.length() > 64) throw Rw4ProtocolException("The camera returned too many setting options.")
            val options = buildList<CameraSettingOption> {
                for (o in 0 until optionList.length()) {
                    val option = optionList.getJSONObject(o)
                    val index = option.getInt("index").takeIf { it in 0..65535 } ?: continue
                    val id = option.optString("id").takeIf { it.length in 1..128 } ?: continue
                    if (any { it.index == index }) throw Rw4ProtocolException("The camera returned duplicate setting values.")
                    val label = when {
                        command == 3028 -> "Camera ${o + 1}"
                        id.length <= 100 && id.all { it.code in 32..126 } -> id
                        else -> "Option ${o + 1}"
                    }
                    add(CameraSettingOption(index, label, id))
                }
            }
            result[command] = CameraMenuEntry(command, item.optString("name"), options)
        }
        result
    }

    // {"status":[{"cmd":2002,"value":1}]}
    fun status(text: String): Map<Int, Int> = parse {
        val entries = objectFrom(text).getJSONArray("status")
        if (entries.length() == 0 || entries.length() > 512) throw Rw4ProtocolException("The camera did not provide its current settings.")
        linkedMapOf<Int, Int>().also { result ->
            for (i in 0 until entries.length()) {
                val entry = entries.getJSONObject(i)
                if (result.put(entry.getInt("cmd"), entry.getInt("value")) != null) {
                    throw Rw4ProtocolException("The camera returned invalid setting states.")
                }
            }
        }
    }

    fun recording(text: String): Boolean = flag(text, 2005, "The camera recording state could not be verified.")

    fun rearCamera(text: String): Boolean = flag(text, 2006, "The camera did not report its additional cameras.")

    fun settings(menu: Map<Int, CameraMenuEntry>, status: Map<Int, Int>, recording: Boolean?): List<CameraSetting> = settingNames.mapNotNull { (command, name) ->
        val entry = menu[command] ?: return@mapNotNull null
        val value = status[command]?.takeIf { current -> entry.options.any { it.index == current } }
        CameraSetting(command, name, entry.options, value, recording == false && value != null && entry.options.size >= 2)
    }

    private fun flag(text: String, command: Int, message: String): Boolean = parse {
        reply(text, command).optLong("value", -1L).takeIf { it >= 0 }?.let { it > 0L } ?: throw Rw4ProtocolException(message)
    }

    private fun reply(text: String, command: Int): JSONObject = parse {
        objectFrom(text).also {
            if (!(it.optInt("cmd", -1) == command && it.optInt("status", -1) == 0)) {
                throw Rw4ProtocolException("The camera rejected the request or did not confirm it.")
            }
        }
    }

    private fun objectFrom(text: String): JSONObject {
        if (text.length > 1_048_576) throw Rw4ProtocolException("The camera response exceeds this version's size limit.")
        return JSONObject(text.trim().removePrefix("\uFEFF"))
    }

    private fun <T> parse(block: () -> T): T = try {
        block()
    } catch (error: JSONException) {
        throw Rw4ProtocolException("The camera response could not be read. Retry or check the firmware version.", error)
    }
}

/*
 * Lists accept and reject cases for Rw4Urls, MstarProtocol, Rw4Parser and Rw4ControlParser. fails
 * requires each rejection to be an IOException, the same type as network failures.
 */
package com.example.dashcam.network

import com.example.dashcam.model.DeviceEndpoint
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ParsersTest {
    private fun fails(block: () -> Unit) {
        assertThrows(IOException::class.java) { block() }
    }

    @Test
    fun rw4UrlsAcceptLocalIpv4AndRefuseTraversal() {
        assertEquals("http://192.168.10.1:8082/", Rw4Urls.base(DeviceEndpoint("192.168.10.1", 8082)).toString())
        // A public address is refused; only local IPv4 is accepted.
        fails { Rw4Urls.base(DeviceEndpoint("8.8.8.8", 80)) }
        // Three parts are not an IPv4 address.
        fails { Rw4Urls.base(DeviceEndpoint("192.168.10", 80)) }
        fails { Rw4Urls.validatePath("/SD/../x") }
        // Percent-encoded dots are refused just like plain "..".
        fails { Rw4Urls.validatePath("/SD/%2e%2e/x") }
        Rw4Urls.validatePath("/SD/Normal/A.MP4")
    }

    @Test
    fun mstarProtocolRejectsBadReplies() {
        // Values are key=value lines, and the reply must end with OK.
        assertEquals("1", MstarProtocol.values("Camera.Preview.RTSP.av=1\nOK")["Camera.Preview.RTSP.av"])
        fails { MstarProtocol.values("Camera.Preview.RTSP.av=1") }
        // An error code reply is refused even when OK follows.
        fails { MstarProtocol.values("703\nERROR\nOK") }
        fails { MstarProtocol.acknowledge("703\nERROR") }
        fails { MstarProtocol.menus("<!DOCTYPE x><camera/>") }
        fails { MstarProtocol.command(DeviceEndpoint("127.0.0.1", 8090), "Camera.Menu.Secret") }
    }

    @Test
    fun rw4ParserRejectsBadReplies() {
        assertEquals("v535.1", Rw4Parser.deviceInfo("""{"Version":"v535.1"}""").version)
        fails { Rw4Parser.deviceInfo("not json") }
        fails { Rw4Parser.deviceInfo("{}") }
        // A null List is refused even when total claims entries.
        fails { Rw4Parser.videos("""{"List":null,"total":3}""") }
        // A listed path with ".." is refused.
        fails { Rw4Parser.videos("""{"List":[{"fpath":"/SD/../x.mp4"}]}""") }
    }

    @Test
    fun rw4ControlParserReadsAndRejects() {
        val menu = Rw4ControlParser.menu(
            """{"menu":[{"cmd":2003,"name":"Loop","options":[{"index":0,"id":"1MIN"},{"index":1,"id":"3MIN"}]},{"cmd":1,"options":[]}]}""",
        )
        // The entry with cmd 1 has no options and is dropped.
        assertEquals(setOf(2003), menu.keys)
        val status = Rw4ControlParser.status("""{"status":[{"cmd":2003,"value":1}]}""")
        val setting = Rw4ControlParser.settings(menu, status, recording = false).single()
        // Status value 1 selects the option whose index is 1.
        assertEquals(1, setting.selectedIndex)
        assertEquals(true, Rw4ControlParser.recording("""{"cmd":2005,"status":0,"value":1}"""))
        Rw4ControlParser.acknowledge("""{"cmd":1100,"status":0}""", 1100)
        fails { Rw4ControlParser.acknowledge("""{"cmd":1100,"status":-1}""", 1100) }
        // A reply carrying cmd 2005 is refused by rearCamera.
        fails { Rw4ControlParser.rearCamera("""{"cmd":2005,"status":0,"value":1}""") }
        // A cmd reported twice in status is refused.
        fails { Rw4ControlParser.status("""{"status":[{"cmd":2003,"value":1},{"cmd":2003,"value":2}]}""") }
        fails { Rw4ControlParser.menu("<xml/>") }
    }
}

/*
 * Turns visibility on and reads the host's /info over plain HTTP on the port taken from the
 * announcement. It then renames the device and checks the new name both in the announced
 * attributes and in /info, read again from whatever port is announced after the restart.
 */
package co.veldatec.qshare

import co.veldatec.qshare.core.Engine
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Be visible: setVisible starts the LAN host; a new device name restarts it with that name. */
@RunWith(RobolectricTestRunner::class)
class VisibleTest {
    @Test
    fun visible() {
        val js = Js()
        js.call("setVisible")
        assertTrue(Engine.foreground)
        val before = js.announced()
        assertEquals("qshare", JSONObject(URL("http://127.0.0.1:${before.port}/info").readText()).getString("app"))
        js.call("setDeviceName", "Kitchen")
        val after = js.announced()
        // Announced attribute values are raw bytes, so the name is turned back into a String.
        assertEquals("Kitchen", String(after.attributes["name"]!!))
        assertEquals("Kitchen", JSONObject(URL("http://127.0.0.1:${after.port}/info").readText()).getString("name"))
    }
}

package co.veldatec.qshare

import co.veldatec.qshare.core.Engine
import co.veldatec.qshare.core.TransferService
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App launch: what MainActivity.onStart and onStop tell the engine. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launch() {
        val js = Js()
        Engine.setForeground(js.activity, true)
        assertEquals(TransferService::class.java.name, shadowOf(js.app).nextStartedService.component?.className)
        val port = js.announced().port
        val info = JSONObject(URL("http://127.0.0.1:$port/info").readText())
        assertEquals(JSONObject(js.call("getDevice") as String).getString("id"), info.getString("id"))
        Engine.setForeground(js.activity, false)
        assertFalse(Engine.foreground)
        // Hiding the screen does not tear the LAN host down; only the service stopping does.
        assertTrue(URL("http://127.0.0.1:$port/info").readText().contains("qshare"))
    }
}

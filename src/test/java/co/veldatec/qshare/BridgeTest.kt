package co.veldatec.qshare

import android.content.Intent
import android.net.Uri
import co.veldatec.qshare.core.IncomingShare
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** The [build] jobs that need no peer: identity, preferences, clipboard, shares into the app. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    @Test
    fun deviceIdentity() {
        val js = Js()
        val first = JSONObject(js.call("getDevice") as String)
        assertEquals("Kitchen tablet", js.call("setDeviceName", "  Kitchen tablet  "))
        val second = JSONObject(js.call("getDevice") as String)
        assertEquals(first.getString("id"), second.getString("id"))
        assertEquals("Kitchen tablet", second.getString("name"))
        assertTrue(File(second.getString("downloads")).isDirectory)
        assertEquals(40, (js.call("setDeviceName", "x".repeat(50)) as String).length)
        // A blank name falls back to the maker and model, the maker said once.
        ShadowBuild.setManufacturer("google")
        ShadowBuild.setModel("Pixel 8")
        assertEquals("Google Pixel 8", js.call("setDeviceName", "   "))
        ShadowBuild.setModel("Google Pixel 8")
        assertEquals("Google Pixel 8", js.call("getDevice").let { JSONObject(it as String).getString("name") })
    }

    @Test
    fun preferences() {
        val js = Js()
        js.call("setPref", "theme", "dark")
        assertEquals("dark", js.call("getPref", "theme"))
        assertNull(js.call("getPref", "missing"))
    }

    @Test
    fun clipboard() {
        val js = Js()
        assertEquals("", js.call("getClipboard"))
        js.call("copyText", "hello")
        assertEquals("hello", js.call("getClipboard"))
    }

    @Test
    fun shareIntoTheApp() {
        val js = Js()
        val files = listOf("a.txt" to "first", "b.txt" to "second").map { (name, text) ->
            Uri.fromFile(File(js.app.cacheDir, name).apply { writeText(text) })
        }
        val share = Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files))
            .putExtra(Intent.EXTRA_TEXT, "look")
        // As MainActivity.onCreate and onNewIntent do.
        assertTrue(IncomingShare.capture(share))
        assertEquals(Intent.ACTION_MAIN, share.action)
        val got = JSONObject(js.call("consumeIncoming") as String)
        assertEquals("look", got.getString("text"))
        assertEquals(0, got.getInt("failed"))
        val items = got.getJSONArray("items")
        assertEquals(listOf("first", "second"), (0 until 2).map { File(items.getJSONObject(it).getString("uri")).readText() })
        assertEquals("a.txt", items.getJSONObject(0).getString("name"))
        assertNull(js.call("consumeIncoming"))
        // A share with nothing in it is not captured.
        assertFalse(IncomingShare.capture(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "  ")))
    }
}

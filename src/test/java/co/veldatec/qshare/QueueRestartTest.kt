/*
 * Writes four stored transfers before the bridge starts, then checks how the queue loads and
 * prunes them. Transfers are listed newest first by createdAt, a stored running transfer comes
 * back as waiting, clearFinished drops the done and failed ones, and removeTransfer deletes both
 * the stored record and a paused transfer's partial file.
 */
package co.veldatec.qshare

import co.veldatec.qshare.core.Transfer
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The transfer queue after a restart: stored transfers load, running ones come back waiting. */
@RunWith(RobolectricTestRunner::class)
class QueueRestartTest {
    @Test
    fun restartAndHousekeeping() {
        val app = RuntimeEnvironment.getApplication()
        val folder = File(app.filesDir, "transfers").apply { mkdirs() }
        val part = File(app.cacheDir, "a.part").apply { writeText("half") }
        // createdAt is 1000 + n, so t3 is the newest and is listed first.
        for ((n, status) in listOf("running", "done", "failed", "paused").withIndex()) {
            val t = Transfer("t$n", "in", "room", "file").apply { this.status = status; createdAt = 1000L + n; name = "f$n"; roomId = "r" }
            if (n == 3) t.partial = part.path
            File(folder, "t$n.json").writeText(t.toStoredJson().toString())
        }
        // Js is built after the files are written, so loading sees all four.
        val js = Js()
        fun listed() = JSONArray(js.call("getTransfers") as String).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertEquals(listOf("t3", "t2", "t1", "t0"), listed().map { it.getString("id") })
        assertEquals("waiting", listed().last().getString("status"))

        js.call("clearFinished")
        assertEquals(listOf("t3", "t0"), listed().map { it.getString("id") })
        js.call("removeTransfer", "t3")
        assertEquals(listOf("t0"), listed().map { it.getString("id") })
        assertFalse(part.exists())
        assertFalse(File(folder, "t3.json").exists())
    }
}

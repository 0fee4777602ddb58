/*
 * Runs share rooms end to end against a RoomService on 127.0.0.1. The service is started with a
 * key and a 64 KiB part size and stopped in finally. Before configure, room calls reject.
 * Afterwards the test creates a room, leaves it and rejoins by code, posts text and a file,
 * downloads the file into the downloads folder, deletes it and leaves again.
 */
package co.veldatec.qshare

import co.veldatec.qshare.core.Storage
import java.io.File
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import roomservice.RoomService

/** Share rooms end to end against the room service's stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    private fun items(js: Js, roomId: String) = JSONObject(js.call("roomState", roomId) as String).getJSONArray("items")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun status(js: Js, id: String) = JSONArray(js.call("getTransfers") as String)
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.single { it.getString("id") == id }.getString("status")

    @Test
    fun shareRooms() {
        val js = Js()
        val service = RoomService("test-key", partSize = 64 * 1024)
        val port = service.start()
        try {
            // Until configure supplies a base URL and key, roomCreate rejects with this message.
            assertEquals("Share rooms are not set up in this build.", js.rejection("roomCreate"))
            js.call("configure", "http://127.0.0.1:$port/", "test-key")
            val created = JSONObject(js.call("roomCreate") as String)
            val roomId = created.getString("roomId")
            js.call("roomLeave", roomId)
            val code = created.getString("code").lowercase()
            // The code is lowercased and split by a hyphen and a space, so a code abcdefgh is sent
            // as ab-cd efgh. The join must accept that form. A new memberId shows that rejoining
            // creates a fresh membership.
            val joined = JSONObject(js.call("roomJoin", "${code.take(2)}-${code.substring(2, 4)} ${code.drop(4)}") as String)
            assertEquals(roomId, joined.getString("roomId"))
            assertNotEquals(created.getString("memberId"), joined.getString("memberId"))
            assertEquals(roomId, JSONArray(js.call("roomList") as String).getJSONObject(0).getString("roomId"))

            js.call("roomSendText", roomId, "hi room")
            // With a partSize of 65,536, 200,000 bytes span four parts: three full parts and one
            // of 3,392 bytes.
            val data = Random.nextBytes(200_000)
            val file = File(js.app.cacheDir, "song.mp3").apply { writeBytes(data) }
            // roomSendItems resolves 1 for the single item sent.
            assertEquals(1, js.call("roomSendItems", roomId, JSONArray().put(JSONObject().put("uri", file.path).put("name", "song.mp3").put("size", data.size).put("mime", "audio/mpeg"))))
            // Waits until roomState reports the upload as ready before the text item is checked.
            js.until { items(js, roomId).any { it.getString("name") == "song.mp3" && it.getString("status") == "ready" } }
            assertEquals("hi room", items(js, roomId).single { it.getString("kind") == "text" }.getString("text"))

            val song = items(js, roomId).single { it.getString("name") == "song.mp3" }
            // roomDownload resolves a transfer id, which is then polled through getTransfers until
            // it is done.
            val download = js.call("roomDownload", roomId, song) as String
            js.until { status(js, download) == "done" }
            assertArrayEquals(data, File(Storage.downloadDir(js.app), "song.mp3").readBytes())

            js.call("roomDeleteItem", roomId, song.getString("id"))
            assertEquals(listOf("text"), items(js, roomId).map { it.getString("kind") })
            js.call("roomLeave", roomId)
            // Once the room has been left, roomState rejects for it.
            assertEquals("You are not in that room.", js.rejection("roomState", roomId))
        } finally {
            service.stop()
        }
    }
}

/*
 * Stand-in for the hosted room service (the "qshare" function at <url>/functions/v1/qshare and the
 * storage behind its signed part links), which can't be had here. It keeps rooms, members, items
 * and their parts in memory and does the service's work from what RoomApi, RoomUploader and
 * RoomTransfers send: rooms by code, member tokens, items, parts confirmed by size and SHA-256,
 * and signed upload and download links to itself that expire.
 *
 * Start it: mvn -q compile exec:java -Dexec.mainClass=roomservice.RoomServiceKt -Dexec.classpathScope=compile -Dexec.args="KEY [PART_SIZE]"
 */
package roomservice

import co.veldatec.qshare.engine.Hex
import co.veldatec.qshare.engine.HttpRange
import co.veldatec.qshare.engine.HttpRequest
import co.veldatec.qshare.engine.HttpResponse
import co.veldatec.qshare.engine.MiniHttpServer
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class RoomService(private val key: String, private val partSize: Long = 8L * 1024 * 1024, private val linkTtlMs: Long = 15 * 60_000L) {
    private class Refused(val status: Int, message: String) : Exception(message)
    private class Member(val id: String, val token: String, val name: String)
    private class Item(val id: String, val kind: String, val name: String, val size: Long, val mime: String, val sender: String, val text: String?) {
        val parts = HashMap<Int, ByteArray>()
        val confirmed = HashMap<Int, String>()
        val createdAt: String = Instant.now().toString()
    }
    private class Room(val id: String, val code: String) {
        val members = LinkedHashMap<String, Member>()
        val items = LinkedHashMap<String, Item>()
        val expiresAt: String = Instant.now().plusSeconds(24 * 3600).toString()
    }
    private class Link(val item: Item, val idx: Int, val upload: Boolean, val expiresAt: Long)

    private val random = SecureRandom()
    private val rooms = HashMap<String, Room>()
    private val links = HashMap<String, Link>()
    private val server = MiniHttpServer { request -> synchronized(this) { answer(request) } }

    fun start(): Int = server.start()

    fun stop() = server.stop()

    private fun answer(request: HttpRequest): HttpResponse = try {
        when {
            request.method == "POST" && request.path == "/functions/v1/qshare" -> {
                if (request.headers["apikey"] != key || request.headers["authorization"] != "Bearer $key") throw Refused(401, "Invalid API key.")
                val body = JSONObject(String(request.body, Charsets.UTF_8))
                HttpResponse.json(action(body.optString("action"), body, "http://" + request.headers["host"]).toString())
            }
            request.path.startsWith("/part/") -> part(request)
            else -> throw Refused(404, "Not found.")
        }
    } catch (e: Refused) {
        HttpResponse.error(e.status, e.message!!)
    }

    private fun action(action: String, body: JSONObject, base: String): JSONObject {
        if (action == "create_room") {
            var code: String
            do code = (1..6).map { CODE[random.nextInt(CODE.length)] }.joinToString("") while (rooms.values.any { it.code == code })
            return enter(Room(UUID.randomUUID().toString(), code).also { rooms[it.id] = it }, body)
        }
        if (action == "join_room") {
            val room = rooms.values.firstOrNull { it.code == body.optString("code") } ?: throw Refused(404, "No room has that code.")
            return enter(room, body)
        }
        val room = rooms[body.optString("room_id")] ?: throw Refused(403, "You are not a member of that room.")
        val member = room.members[body.optString("member_id")]?.takeIf { it.token == body.optString("token") }
            ?: throw Refused(403, "You are not a member of that room.")
        fun item() = room.items[body.optString("item_id")] ?: throw Refused(404, "That item is gone.")
        return when (action) {
            "room_state" -> JSONObject()
                .put("room", JSONObject().put("id", room.id).put("code", room.code).put("expires_at", room.expiresAt))
                .put("members", JSONArray(room.members.values.map { JSONObject().put("id", it.id).put("name", it.name) }))
                .put("items", JSONArray(room.items.values.map(::json)))
            "add_text" -> json(add(room, Item(UUID.randomUUID().toString(), "text", "", 0, "text/plain", member.name, body.getString("text"))))
            "add_file" -> json(add(room, Item(UUID.randomUUID().toString(), "file", body.getString("name"), body.getLong("size"), body.optString("mime"), member.name, null)))
            "delete_item" -> JSONObject().put("deleted", room.items.remove(item().id) != null)
            "item_parts" -> item().let { item ->
                JSONObject().put("status", status(item)).put("size", item.size).put("part_size", partSize)
                    .put("parts", JSONArray(item.confirmed.toSortedMap().map { (idx, sha) -> JSONObject().put("idx", idx).put("sha256", sha) }))
            }
            "sign_upload", "sign_download" -> item().let { item ->
                val upload = action == "sign_upload"
                val wanted = body.getJSONArray("parts").let { a -> (0 until a.length()).map { a.getInt(it) } }
                val urls = JSONObject()
                for (idx in wanted.filter { it in 0 until partCount(item) && (upload || it in item.confirmed) }) {
                    val token = Hex.of(ByteArray(16).also(random::nextBytes))
                    links[token] = Link(item, idx, upload, System.currentTimeMillis() + linkTtlMs)
                    urls.put(idx.toString(), "$base/part/$token")
                }
                JSONObject().put("urls", urls)
            }
            "confirm_part" -> item().let { item ->
                val idx = body.getInt("idx")
                val bytes = item.parts[idx]
                val sha = bytes?.let { Hex.of(MessageDigest.getInstance("SHA-256").digest(it)) }
                if (bytes == null || bytes.size.toLong() != body.getLong("size") || !sha.equals(body.getString("sha256"), ignoreCase = true))
                    throw Refused(409, "That part did not arrive whole.")
                item.confirmed[idx] = sha!!
                JSONObject().put("status", status(item))
            }
            else -> throw Refused(400, "Unknown action.")
        }
    }

    private fun enter(room: Room, body: JSONObject): JSONObject {
        val member = Member(UUID.randomUUID().toString(), Hex.of(ByteArray(24).also(random::nextBytes)), body.optString("name", "Guest"))
        room.members[member.id] = member
        return JSONObject().put("room_id", room.id).put("code", room.code).put("member_id", member.id)
            .put("token", member.token).put("expires_at", room.expiresAt)
    }

    private fun add(room: Room, item: Item) = item.also { room.items[it.id] = it }

    private fun partCount(item: Item) = ((item.size + partSize - 1) / partSize).toInt()

    private fun status(item: Item) = if (item.kind == "text" || item.confirmed.size == partCount(item)) "ready" else "uploading"

    private fun json(item: Item) = JSONObject().put("id", item.id).put("kind", item.kind).put("name", item.name)
        .put("size", item.size).put("mime", item.mime).put("sender_name", item.sender).put("status", status(item))
        .put("text", item.text ?: JSONObject.NULL).put("created_at", item.createdAt)

    private fun part(request: HttpRequest): HttpResponse {
        val link = links[request.path.removePrefix("/part/")]?.takeIf { it.expiresAt > System.currentTimeMillis() }
            ?: throw Refused(403, "That link has expired.")
        if (link.upload && request.method == "PUT") {
            link.item.parts[link.idx] = request.body
            link.item.confirmed.remove(link.idx)
            return HttpResponse.json("{}")
        }
        if (link.upload || request.method != "GET") throw Refused(405, "Wrong method for that link.")
        val bytes = link.item.parts.getValue(link.idx)
        val range = HttpRange.parse(request.headers["range"], bytes.size.toLong()) ?: throw Refused(416, "Range not satisfiable.")
        val length = range.last - range.first + 1
        return HttpResponse(if (request.headers.containsKey("range")) 206 else 200, mapOf("Content-Range" to "bytes ${range.first}-${range.last}/${bytes.size}"),
            ByteArrayInputStream(bytes, range.first.toInt(), length.toInt()), length)
    }

    private companion object {
        const val CODE = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}

/** Serves on a free port of this machine until stopped; prints the URL to configure. */
fun main(args: Array<String>) {
    val key = args.getOrElse(0) { "dev-key" }
    val service = RoomService(key, args.getOrNull(1)?.toLong() ?: 8L * 1024 * 1024)
    println("Room service at http://127.0.0.1:${service.start()} with key $key")
    Thread.currentThread().join()
}

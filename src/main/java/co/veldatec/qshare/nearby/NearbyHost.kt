package co.veldatec.qshare.nearby

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import co.veldatec.qshare.core.BoundedInputStream
import co.veldatec.qshare.core.Device
import co.veldatec.qshare.core.Engine
import co.veldatec.qshare.core.Offer
import co.veldatec.qshare.core.Offers
import co.veldatec.qshare.core.OutSession
import co.veldatec.qshare.core.Outbox
import co.veldatec.qshare.core.Peer
import co.veldatec.qshare.core.Sources
import co.veldatec.qshare.core.Transfer
import co.veldatec.qshare.core.TransferManager
import co.veldatec.qshare.engine.FatalTransferException
import co.veldatec.qshare.engine.Segment
import co.veldatec.qshare.engine.SegmentSource
import co.veldatec.qshare.lan.ServedStream
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import org.json.JSONObject
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * The app's Nearby Connections layer.  It owns advertising/discovery, the
 * connection handshake (device id + name carried in the endpoint name), and both
 * ends of transfer:
 *
 *  - **Sender** ([offer] / [serve]): small JSON control messages ride the
 *    connection as BYTES payloads (offer · answer · range request · reply), and
 *    the file bytes go back as a STREAM payload bounded to the requested range.
 *  - **Receiver** ([source]): answers an inbound offer via [Offers], and fetches
 *    each range by requesting it and waiting for the matching stream.
 *
 * Control messages are handled on the shared [Engine] io pool.
 */
object NearbyHost {

    private const val SERVICE_ID = "co.veldatec.qshare"
    private val STRATEGY = Strategy.P2P_POINT_TO_POINT

    private val found = ConcurrentHashMap<String, Peer>()             // endpointId -> peer
    private val linked = ConcurrentHashMap<String, Peer>()            // endpointId -> connected peer
    private val pendingNames = ConcurrentHashMap<String, String>()    // endpointId -> raw name in flight
    private val connecting = ConcurrentHashMap<String, CountDownLatch>() // endpointId -> connect latch

    private val answers = ConcurrentHashMap<String, Answer>()          // sessionId -> reply slot
    private val waits = ConcurrentHashMap<Long, Wait>()                // reqId -> stream slot
    private val streams = ConcurrentHashMap<Long, Payload>()           // pid -> arrived stream payload
    private val abandoned = ConcurrentHashMap.newKeySet<Long>()         // pids whose request gave up
    private val nextRequest = AtomicLong(1)
    private val lock = Object()

    @Volatile private var advertising = false
    @Volatile private var discovering = false
    /** The peer the caller is trying to reconnect to; auto-connected once found. */
    @Volatile private var wanted: String? = null
    private var app: Context? = null

    private fun client(): ConnectionsClient? = app?.let { Nearby.getConnectionsClient(it) }

    /**
     * The endpoint name is "id|name" with the device name cut to 60 characters.
     */
    private fun localName(ctx: Context): String = "${Device.id(ctx)}|${Device.name(ctx).take(60)}"
    /**
     * Splits at the first '|', so the id may not contain '|' but the name may. "ab|Phone|2" gives
     * ("ab", "Phone|2"). A name with no '|' is all id, and the display name falls back to "qShare
     * device".
     */
    private fun parseName(n: String): Pair<String, String> =
        n.indexOf('|').let { if (it < 0) n to "qShare device" else n.substring(0, it) to n.substring(it + 1) }

    // ---- Permissions / advertise-discover lifecycle -------------------------

    fun permissions(): List<String> = when {
        // API 33+ uses NEARBY_WIFI_DEVICES in place of fine location; 31–32 need location as well
        // as the Bluetooth permissions; below 31 only location is asked for.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOf(
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> listOf(
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        else -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun permitted(context: Context): Boolean =
        permissions().all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Linked peers come first, so distinctBy keeps the connected entry when the same id was also
     * discovered.
     */
    fun peers(): List<Peer> = (linked.values + found.values).distinctBy { it.id }

    fun connected(peerId: String): Boolean = linked.values.any { it.id == peerId }
    private fun endpointOf(peerId: String): String? = linked.entries.firstOrNull { it.value.id == peerId }?.key

    fun advertise(context: Context) {
        app = context.applicationContext
        // The flag is set before the async start so repeat calls return early. The failure
        // listener clears it so a later call can try again.
        if (advertising || !permitted(context)) return
        advertising = true
        val opts = AdvertisingOptions.Builder().setStrategy(STRATEGY).build()
        client()?.startAdvertising(localName(context), SERVICE_ID, lifecycle, opts)
            ?.addOnFailureListener { advertising = false }
    }

    fun discover(context: Context) {
        app = context.applicationContext
        // Same guard as advertise(): the flag blocks repeat calls and is cleared if discovery
        // fails to start.
        if (discovering || !permitted(context)) return
        discovering = true
        val opts = DiscoveryOptions.Builder().setStrategy(STRATEGY).build()
        client()?.startDiscovery(SERVICE_ID, discovery, opts)
            ?.addOnFailureListener { discovering = false }
    }

    fun stopDiscovery() {
        if (!discovering) return
        discovering = false
        runCatching { client()?.stopDiscovery() }
        found.clear()
        Engine.peersChanged()
    }

    fun stopAll() {
        runCatching { client()?.stopAdvertising() }
        runCatching { client()?.stopDiscovery() }
        runCatching { client()?.stopAllEndpoints() }
        // Clears wanted so a stopped host does not reconnect by itself.
        advertising = false; discovering = false; wanted = null
        found.clear(); linked.clear(); streams.clear(); abandoned.clear()
        // A null endpoint fails every pending receive, not only those on one link.
        failWaits(null)
        Engine.peersChanged()
    }

    /**
     * Restart advertising, if it is on: stop, then start again so the
     * advertisement is re-broadcast.  advertise() ignores calls made while still
     * advertising, so this stops the old advertisement first.
     */
    fun restart(context: Context) {
        if (!advertising) return
        runCatching { client()?.stopAdvertising() }
        // The flag must be cleared, or advertise() would return without restarting.
        advertising = false
        advertise(context)
    }

    fun reconnect(context: Context, peerId: String) {
        if (connected(peerId)) return
        wanted = peerId
        discover(context)
        // Already discovered?  connect now; otherwise the next onEndpointFound does it.
        found.values.firstOrNull { it.id == peerId }?.let {
            // connect() can block for 30 s, so it runs on the io pool; its failure is dropped and
            // a later onEndpointFound can retry.
            Engine.io.execute { runCatching { connect(peerId) } }
        }
    }

    /** Ensure an open connection to [peerId]'s endpoint, waiting up to 30 s for
     *  it.  Throws if the peer is not nearby or the connection fails. */
    private fun connect(peerId: String): String {
        endpointOf(peerId)?.let { return it }
        val ctx = app ?: throw IOException("Nearby sharing is not ready.")
        val endpoint = found.entries.firstOrNull { it.value.id == peerId }?.key
            ?: throw IOException("That device is no longer nearby.")
        val latch = CountDownLatch(1)
        // putIfAbsent lets only one caller per endpoint call requestConnection; later callers wait
        // on that first attempt's latch.
        val prev = connecting.putIfAbsent(endpoint, latch)
        if (prev != null) {
            // A connection attempt is already in flight elsewhere; join it.
            prev.await(30, TimeUnit.SECONDS)
            return endpointOf(peerId) ?: throw IOException("Could not connect to that device.")
        }
        client()?.requestConnection(localName(ctx), endpoint, lifecycle)
            ?.addOnFailureListener { connecting.remove(endpoint)?.countDown() }
        latch.await(30, TimeUnit.SECONDS)
        // Reached on success, failure or timeout; the result is judged only by whether the peer is
        // now in linked.
        connecting.remove(endpoint)
        return endpointOf(peerId) ?: throw IOException("Could not connect to that device.")
    }

    private fun send(endpointId: String, obj: JSONObject) {
        val bytes = obj.toString().toByteArray(Charsets.UTF_8)
        // Each control message goes out as a single BYTES payload; refuse one
        // that is too large with a clear message.
        if (bytes.size > 1047552)
            throw IOException("That is too many items to send nearby in one go. Send fewer at a time.")
        client()?.sendPayload(endpointId, Payload.fromBytes(bytes))
    }

    // ---- Handshake + message routing (shared by both roles) -----------------

    private val lifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            // Remember the raw name; it is parsed once the connection succeeds.
            pendingNames[endpointId] = info.endpointName
            client()?.acceptConnection(endpointId, payloads)
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            val raw = pendingNames.remove(endpointId)
            // A peer is linked only when its name was captured in onConnectionInitiated.
            if (result.status.isSuccess && raw != null) {
                val (id, name) = parseName(raw)
                linked[endpointId] = Peer(id, name, "nearby", endpointId = endpointId)
                // Clearing wanted stops a later rediscovery of this peer from opening another
                // connection on its own.
                if (wanted == id) wanted = null
                // Retry this peer's waiting nearby transfers now that it is linked.
                TransferManager.retryWaiting { it.transport == "nearby" && it.peerId == id }
            }
            // The latch is released on failure too, so connect() returns promptly and throws.
            connecting.remove(endpointId)?.countDown()
            Engine.peersChanged()
        }

        override fun onDisconnected(endpointId: String) {
            linked.remove(endpointId)
            failWaits(endpointId)   // wake any receive blocked on this dead link
            Engine.peersChanged()
        }
    }

    private val discovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            if (info.serviceId != SERVICE_ID) return
            val (id, name) = parseName(info.endpointName)
            // Endpoints advertising this device's own id are skipped.
            if (id == app?.let { Device.id(it) }) return    // ourselves
            found[endpointId] = Peer(id, name, "nearby", endpointId = endpointId)
            Engine.peersChanged()
            // A reconnect was waiting on exactly this peer — open the link now.
            if (id == wanted) Engine.io.execute { runCatching { connect(id) } }
        }

        override fun onEndpointLost(endpointId: String) {
            if (found.remove(endpointId) != null) Engine.peersChanged()
        }
    }

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            when (payload.type) {
                Payload.Type.BYTES -> {
                    val bytes = payload.asBytes() ?: return
                    Engine.io.execute {
                        // Bad JSON or a throwing handler is swallowed here, so one broken message
                        // cannot stop later ones.
                        runCatching { onMessage(endpointId, JSONObject(String(bytes, Charsets.UTF_8))) }
                    }
                }
                Payload.Type.STREAM -> {
                    // A file body arriving for a range we asked for.  Queue it under its
                    // payload id and wake the blocked open(); one whose request gave up is cancelled.
                    synchronized(lock) {
                        streams[payload.id] = payload
                        if (abandoned.remove(payload.id)) discard(payload.id)
                        lock.notifyAll()
                    }
                }
            }
        }
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
    }

    /** Route one control message.  Offers + range requests run inline on the
     *  delivering pool thread (they may block); stream arrivals never come here. */
    private fun onMessage(endpointId: String, msg: JSONObject) {
        val ctx = app ?: return
        when (msg.optString("t")) {
            "answer" -> {
                // An answer for an unknown or already timed-out session is ignored.
                val a = answers[msg.optString("session")] ?: return
                a.accepted = msg.optBoolean("accepted")
                a.latch.countDown()
            }
            "get" -> serve(ctx, endpointId, msg)
            "offer" -> {
                val offer = Offer.parse(msg, "nearby")
                val accepted = Offers.ask(ctx, offer)
                // getString throws if the offer has no session, and no answer is sent. The sender
                // then treats its 75 s wait as a decline.
                send(endpointId, JSONObject().put("t", "answer")
                    .put("session", msg.getString("session")).put("accepted", accepted))
            }
            "data" -> synchronized(lock) {
                // A reply for a request that already gave up finds no wait; its stream is cancelled.
                val w = waits[msg.optLong("rid")]
                if (w == null) { if (msg.has("pid")) discard(msg.getLong("pid")); return }
                if (msg.has("error")) w.error = msg.optString("error")
                else w.payloadId = msg.optLong("pid")
                lock.notifyAll()   // the stream may already have landed
            }
        }
    }

    // ---- Sender side ---------------------------------------------------------

    /** Send an offer and wait for the receiver's decision. */
    fun offer(context: Context, peer: Peer, session: OutSession): Boolean {
        val endpoint = connect(peer.id)
        val answer = Answer()
        answers[session.id] = answer
        try {
            val msg = session.offerJson(context).put("t", "offer")
            send(endpoint, msg)
            // On timeout accepted stays false, so no reply counts the same as a decline.
            answer.latch.await(75, TimeUnit.SECONDS)
            return answer.accepted
        } finally {
            // Removed in every case, so a late answer finds no slot.
            answers.remove(session.id)
        }
    }

    /**
     * Serve one range request: resolve item+token, open the `[off, end)` slice and
     * ship it back as a PayloadStream.  A missing item or a bad range replies with
     * a "gone" error instead.
     */
    private fun serve(context: Context, endpointId: String, msg: JSONObject) {
        val rid = msg.optLong("rid")
        val session = msg.optString("session")
        val item = Outbox.item(session, msg.optString("token"), msg.optString("file"))
        val off = msg.optLong("off")
        val end = msg.optLong("end")
        // off in 0 until end means 0 <= off < end, so an empty or reversed range is refused as
        // "gone" along with one past the item's size. With size 100, [40, 100) is served but [100,
        // 100) and [40, 101) are not.
        val input = if (item != null && off in 0 until end && end <= item.size) {
            runCatching { Sources.open(context, item.uri, off) }.getOrNull()
        } else null
        if (item == null || input == null) {
            send(endpointId, JSONObject().put("t", "data").put("rid", rid).put("error", "gone"))
            return
        }
        // Bound the stream to the requested range so it cannot run past it.
        val bounded = BoundedInputStream(input, end - off)
        val payload = Payload.fromStream(ServedStream(bounded, session, item.id))
        // Reply with the payload id first, then send the stream; the receiver
        // queues arriving streams until it sees the id.
        send(endpointId, JSONObject().put("t", "data").put("rid", rid)
            .put("pid", payload.id))
        client()?.sendPayload(endpointId, payload)
    }

    // ---- Receiver side --------------------------------------------------------

    /** A segment source that fetches [t]'s ranges over its nearby link. */
    fun source(t: Transfer): SegmentSource = SegmentSource { range, from -> open(t, range, from) }

    /**
     * Request `[from, range.end)` from the sender and return the body as a stream of
     * that range (the sender bounds it to `end`).  Blocks the caller for up to 20 s
     * until the PayloadStream lands; throws [FatalTransferException] when the sender
     * answered "gone" and IOException on link loss/timeout.
     */
    private fun open(t: Transfer, range: Segment, from: Long): InputStream {
        val endpoint = endpointOf(t.peerId) ?: throw IOException("${t.peerName} is not connected nearby.")
        val rid = nextRequest.getAndIncrement()
        // The endpoint is recorded so failWaits() can fail only the receives on a dropped link.
        val wait = Wait().also { it.endpointId = endpoint }
        waits[rid] = wait
        var claimed = false
        try {
            send(endpoint, JSONObject().put("t", "get").put("rid", rid).put("session", t.session)
                .put("token", t.token).put("file", t.itemId).put("off", from)
                .put("end", range.end))
            val deadline = System.currentTimeMillis() + 20_000
            while (true) {
                synchronized(lock) {
                    // "gone" means the sender refused the item or range and becomes
                    // FatalTransferException; any other error, such as a lost link, is an
                    // IOException.
                    wait.error?.let { if (it == "gone") throw FatalTransferException("${t.peerName} is no longer offering this file.")
                        throw IOException(wait.error) }
                    val pid = wait.payloadId
                    // remove() claims the stream so only this request can take it; the check runs
                    // under the lock after every wake-up.
                    val stream = pid?.let { streams.remove(it) }?.asStream()?.asInputStream()
                    if (stream != null && pid != null) {
                        claimed = true
                        return object : FilterInputStream(stream) {
                            override fun close() {
                                // Cancel the payload once the reader is done with it.
                                runCatching { client()?.cancelPayload(pid) }
                                super.close()
                            }
                        }
                    }
                    // A single lock serves every request, so any stream, reply or lost link wakes
                    // all waiters. Each pass re-checks its own slot and the 20 s deadline runs
                    // across wake-ups.
                    val remaining = deadline - System.currentTimeMillis()
                    // This check also keeps wait() from being called with 0, which would block
                    // with no timeout.
                    if (remaining <= 0) throw IOException("${t.peerName} did not answer.")
                    lock.wait(remaining)
                }
            }
        } finally {
            // Once the slot is removed, a late "data" reply for this rid finds no wait and its
            // stream is cancelled; a stream already announced but unclaimed is cancelled too.
            synchronized(lock) {
                waits.remove(rid)
                if (!claimed) wait.payloadId?.let { discard(it) }
            }
        }
    }

    /** Cancels the stream [pid] that no request will claim: now if it has landed, else when it lands. */
    private fun discard(pid: Long) {
        synchronized(lock) {
            val stream = streams.remove(pid)
            if (stream == null) { abandoned += pid; return }
            runCatching { stream.asStream()?.asInputStream()?.close() }
        }
        runCatching { client()?.cancelPayload(pid) }
    }

    /** Fail every in-flight receive wait pinned to a lost endpoint (or all of them),
     *  so a blocked [open] returns promptly instead of running out its deadline. */
    private fun failWaits(endpointId: String?) {
        for (w in waits.values) {
            // A null endpointId matches every wait.
            if (endpointId != null && w.endpointId != endpointId) continue
            w.error = "The nearby connection was lost."
        }
        // The error fields are volatile and set before the notify, so woken waiters see them.
        synchronized(lock) { lock.notifyAll() }
    }

    private class Answer {
        val latch = CountDownLatch(1)
        @Volatile var accepted = false
    }

    private class Wait {
        @Volatile var payloadId: Long? = null
        @Volatile var error: String? = null
        @Volatile var endpointId: String = ""
    }
}

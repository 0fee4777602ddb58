/*
 * Runs this device's side of local-network sharing: a small HTTP server answers `/info`, `/offer`
 * and `/file`, and DNS-SD announces it and discovers other devices. Discovered services are
 * resolved one at a time. Each one becomes a `Peer` keyed by device id, in a map that `source`
 * reads when fetching. To send, `offer` posts the chosen items together with this server's port,
 * and an accepting peer then pulls byte ranges from `serveFile`. `start` must run before `offer`,
 * which needs the port, and `stop` clears all discovery state.
 */
package co.veldatec.qshare.lan

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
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
import co.veldatec.qshare.engine.HttpRange
import co.veldatec.qshare.engine.HttpRequest
import co.veldatec.qshare.engine.HttpResponse
import co.veldatec.qshare.engine.HttpStatusException
import co.veldatec.qshare.engine.MiniHttpServer
import co.veldatec.qshare.engine.SegmentSource
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

/**
 * The local network transport. It serves this device over HTTP, announces it for discovery and
 * fetches files from peer devices nearby.
 */
object LanHost {
    /**
     * The same type is used to register and to discover, so only devices announcing this type are
     * seen.
     */
    private const val SERVICE_TYPE = "_qshare._tcp"
    /**
     * The value travels with the session and item ids into `Outbox.item`, so a request without the
     * matching token gets 404.
     */
    private const val TOKEN_HEADER = "x-qshare-token"

    /**
     * Written from NSD callbacks and `Engine.io`, and read by sender threads, hence the concurrent
     * map.
     */
    private val peers = ConcurrentHashMap<String, Peer>()
    /**
     * Lets `onServiceLost` find which peer a vanished service name belonged to, because NSD
     * reports losses by name only.
     */
    private val services = ConcurrentHashMap<String, String>() // mDNS service name to device id
    /**
     * Found services wait here because `resolveNext` keeps only one `resolveService` call in
     * flight at a time.
     */
    private val toResolve = ConcurrentLinkedQueue<NsdServiceInfo>()
    @Volatile private var resolving = false

    /**
     * Non-null means the transport is running; `start`, `restart` and `offer` all test it.
     */
    private var server: MiniHttpServer? = null
    private var nsd: NsdManager? = null
    private var registration: NsdManager.RegistrationListener? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private var multicast: WifiManager.MulticastLock? = null
    /**
     * Also acts as a readiness flag: `handle` answers 503 and `resolved` does nothing while it is
     * null.
     */
    private var app: Context? = null

    fun peers(): List<Peer> = peers.values.toList()

    fun peer(id: String): Peer? = peers[id]

    /** Start listening, announce this device and begin discovering peers. No-op when already
     *  running. Everything after the server starts is best-effort. */
    @Synchronized
    fun start(context: Context) {
        if (server != null) return
        // The context is kept in a static field, so the long-lived application context is stored
        // rather than the caller's.
        val ctx = context.applicationContext
        app = ctx

        val http = MiniHttpServer { handle(it) }
        // If binding fails, `server` stays null and nothing else starts, so a later `start` can
        // try again.
        val port = try {
            http.start()
        } catch (e: IOException) {
            return
        }
        server = http

        runCatching {
            // Not reference-counted, so the single `release` in `stop` frees it however often it
            // was acquired.
            multicast = (ctx.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createMulticastLock("qshare")
                ?.apply { setReferenceCounted(false); acquire() }
        }

        nsd = (ctx.getSystemService(Context.NSD_SERVICE) as? NsdManager)
        // Without NSD the server still serves, but this device is neither announced nor looking
        // for others.
        val manager = nsd ?: return

        val deviceId = Device.id(ctx)
        val service = NsdServiceInfo().apply {
            // The TXT `id` and `name` attributes let peers skip the extra `/info` request in
            // `resolved`.
            serviceName = "qShare-" + deviceId.take(8)
            serviceType = SERVICE_TYPE
            setPort(port)
            setAttribute("id", deviceId)
            setAttribute("name", Device.name(ctx).take(60))
        }
        // Registration results are ignored; announcing is best-effort.
        val reg = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onRegistrationFailed(info: NsdServiceInfo, code: Int) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, code: Int) {}
        }
        val disc = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}

            override fun onServiceFound(info: NsdServiceInfo) {
                toResolve.add(info)
                resolveNext()
            }

            // A peer is dropped only if `resolved` recorded this service name, and listeners hear
            // about it only if a peer was actually removed.
            override fun onServiceLost(info: NsdServiceInfo) {
                services.remove(info.serviceName)?.let { id ->
                    if (peers.remove(id) != null) Engine.peersChanged()
                }
            }
        }

        // Each listener is stored only when its call did not throw, so `stop` undoes only what
        // actually started.
        runCatching { manager.registerService(service, NsdManager.PROTOCOL_DNS_SD, reg); registration = reg }
        runCatching { manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, disc); discovery = disc }
    }

    @Synchronized
    fun stop() {
        // Every step tolerates fields that are already null, so `stop` also works when `start`
        // never ran or only partly ran.
        val manager = nsd
        registration?.let { runCatching { manager?.unregisterService(it) } }
        discovery?.let { runCatching { manager?.stopServiceDiscovery(it) } }
        registration = null
        discovery = null
        nsd = null
        runCatching { multicast?.release() }
        multicast = null
        server?.stop()
        server = null
        peers.clear()
        services.clear()
        toResolve.clear()
        resolving = false
        Engine.peersChanged()
    }

    /** Cycle the transport, keeping it off when it was off. */
    fun restart(context: Context) {
        // The state is read before `stop` clears `server`.
        val wasRunning = server != null
        stop()
        if (wasRunning) start(context)
    }

    private fun resolveNext() {
        val manager = nsd ?: return
        // A caller that finds a resolve in flight returns at once, and its queued entry is picked
        // up when that resolve finishes.
        synchronized(this) { if (resolving) return; resolving = true }
        val next = toResolve.poll()
        // An empty queue clears the flag, so the next `onServiceFound` can start resolving again.
        if (next == null) { resolving = false; return }
        // It runs on failure, on success and on a thrown exception, so one bad service never
        // stalls the queue.
        val continueResolving = {
            resolving = false
            resolveNext()
        }
        try {
            manager.resolveService(next, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = continueResolving()
                override fun onServiceResolved(info: NsdServiceInfo) {
                    // Done on `Engine.io` because `resolved` may make a blocking `/info` request.
                    Engine.io.execute { resolved(info) }
                    continueResolving()
                }
            })
        } catch (_: Exception) {
            continueResolving()
        }
    }

    @Suppress("DEPRECATION")
    private fun address(info: NsdServiceInfo): InetAddress? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) info.hostAddresses.find { it is Inet4Address } ?: info.hostAddresses.firstOrNull()
        else info.host

    private fun resolved(info: NsdServiceInfo) {
        val ctx = app ?: return
        val address = address(info) ?: return
        val host = if (address is Inet4Address) address.hostAddress else "[${address.hostAddress}]"
        val port = info.port
        // TXT attribute values are raw bytes, turned into text with `String(bytes)`.
        var id = info.attributes["id"]?.let(::String)
        var name = info.attributes["name"]?.let(::String)

        if (id.isNullOrEmpty() || name.isNullOrEmpty()) {
            // If the TXT data is incomplete, the device is asked directly. When that request
            // fails, the service is ignored.
            val json = runCatching { JSONObject(get("http://$host:$port/info")) }.getOrNull() ?: return
            id = json.optString("id")
            name = json.optString("name")
        }
        // Drops this device's own announcement, which discovery also reports.
        if (id.isNullOrEmpty() || id == Device.id(ctx)) return

        services[info.serviceName] = id
        peers[id] = Peer(id, name.orEmpty().ifEmpty { "qShare device" }, "lan", host, port)
        Engine.peersChanged()
        // Transfers waiting on this peer over LAN can continue now that it has an address again.
        TransferManager.retryWaiting { it.transport == "lan" && it.peerId == id }
    }

    // ————————————————————————————— sender —————————————————————————————

    /**
     * Present everything the user chose to a peer without sending a byte. The peer accepts or
     * declines; on accept it fetches the files over `/file`. Returns whether it accepted.
     */
    fun offer(context: Context, peer: Peer, session: OutSession): Boolean {
        // The peer fetches the files from this device's server, so the offer carries its port and
        // cannot be made while stopped.
        val port = server?.port ?: throw IOException("qShare is not listening on this Wi-Fi.")
        val body = session.offerJson(context)
        body.getJSONObject("from").put("port", port)
        val conn = (URL("http://${peer.host}:${peer.port}/offer").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            // `handle` replies only after `Offers.ask` returns on the receiver, so this read waits
            // for that answer.
            readTimeout = 75_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            if (conn.responseCode != 200) return false
            val text = conn.inputStream.use { String(it.readBytes()) }
            // Any status other than 200, or a reply without `accepted`, counts as declined.
            return JSONObject(text).optBoolean("accepted")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The byte source for one file segment: a plain HTTP GET of a byte range over the LAN. A peer
     * that no longer offers the file ends the transfer with a [FatalTransferException].
     */
    fun source(t: Transfer): SegmentSource = SegmentSource { segment, from ->
        peers[t.peerId]?.let { t.host = it.host; t.port = it.port }
        val host = t.host ?: throw IOException("${t.peerName} is not on this Wi-Fi.")
        try {
            // `segment.end` is exclusive and HTTP ranges are inclusive. Example: resuming at 4096
            // in a segment ending at 8192 requests bytes 4096–8191.
            HttpRange.open(
                "http://$host:${t.port}/file?s=${t.session}&f=${t.itemId}",
                from,
                segment.end - 1,
                mapOf(TOKEN_HEADER to t.token),
            )
        } catch (e: HttpStatusException) {
            // `serveFile` answers 404 for items it no longer offers or can no longer open. These
            // become fatal, and all other statuses propagate unchanged.
            if (e.status == 403 || e.status == 404)
                throw FatalTransferException("${t.peerName} is no longer offering this file.")
            else throw e
        }
    }

    // ————————————————————————————— server —————————————————————————————

    private fun handle(request: HttpRequest): HttpResponse {
        // Requests can arrive before `app` is set, and these get 503.
        val ctx = app ?: return HttpResponse.error(503, "not ready")
        return when {
            request.method == "GET" && request.path == "/info" ->
                HttpResponse.json(JSONObject()
                    .put("app", "qshare").put("v", 1)
                    .put("id", Device.id(ctx)).put("name", Device.name(ctx))
                    .toString())

            request.method == "POST" && request.path == "/offer" -> {
                val offer = JSONObject(String(request.body))
                val from = offer.getJSONObject("from")
                val port = from.optInt("port")
                // The sender's host comes from the socket's remote address; only the port is taken
                // from the body.
                val host = if (request.remote is Inet4Address)
                    request.remote.hostAddress else "[${request.remote.hostAddress}]"
                val accepted = Offers.ask(ctx, Offer.parse(offer, "lan", host, port))
                HttpResponse.json(JSONObject().put("accepted", accepted).toString())
            }

            request.method == "GET" && request.path == "/file" -> serveFile(ctx, request)
            else -> HttpResponse.error(404, "not found")
        }
    }

    /** Range-aware file server. */
    private fun serveFile(context: Context, request: HttpRequest): HttpResponse {
        val session = request.query["s"].orEmpty()
        // Session, token and item id must all match an offered item. Otherwise the reply is 404,
        // which `source` treats as fatal.
        val item = Outbox.item(session, request.headers[TOKEN_HEADER], request.query["f"])
            ?: return HttpResponse.error(404, "not offered")
        // Empty files are answered before any range parsing, because no byte range exists.
        if (item.size == 0L) return HttpResponse(200)
        val range = HttpRange.parse(request.headers["range"], item.size)
            ?: return HttpResponse(416, mapOf("Content-Range" to "bytes */${item.size}"))
        val length = range.last - range.first + 1
        // The stream is opened already positioned at `range.first`.
        val stream = try { Sources.open(context, item.uri, range.first) }
        catch (e: Exception) { return HttpResponse.error(404, "file unavailable") }
        // The bound stops reading after `length` bytes even if the source holds more.
        val body = ServedStream(BoundedInputStream(stream, length), session, item.id)
        // A request without a Range header gets 200, but the full-file `Content-Range` is still
        // sent.
        val partial = request.headers.containsKey("range")
        return HttpResponse(
            status = if (partial) 206 else 200,
            headers = mapOf(
                "Content-Type" to "application/octet-stream",
                "Accept-Ranges" to "bytes",
                "Content-Range" to "bytes ${range.first}-${range.last}/${item.size}",
            ),
            body = body,
            length = length,
        )
    }

    // ——————————————————————————— small client ———————————————————————————

    private fun get(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Short timeouts, since this only probes `/info` during discovery.
            connectTimeout = 4000; readTimeout = 4000
        }
        try { return conn.inputStream.use { String(it.readBytes()) } } finally { conn.disconnect() }
    }
}

/*
 * Stand-in for Nearby Connections' ConnectionsClient (play-services-nearby, which no registry here
 * serves; the real one drives the phone's radios). Every client in this process shares one
 * in-process medium: advertisements are found by discoverers of the same service id, a connection
 * succeeds once both sides accepted it, BYTES and STREAM payloads reach the other side's
 * PayloadCallback (a stream is piped as it is read), and stopping endpoints tells the other side
 * it was disconnected. Each client's callbacks run in order on its own thread. Results are real
 * Tasks from play-services-tasks.
 */
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Closeable
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class ConnectionsClient internal constructor() {
    private val endpointId = UUID.randomUUID().toString().take(4).uppercase()
    private val events = Executors.newSingleThreadExecutor { Thread(it, "nearby-$endpointId").apply { isDaemon = true } }

    private class Advert(val name: String, val serviceId: String, val lifecycle: ConnectionLifecycleCallback)
    private class Discovery(val serviceId: String, val callback: EndpointDiscoveryCallback)
    private class Link(val other: ConnectionsClient, val lifecycle: ConnectionLifecycleCallback) {
        var payloads: PayloadCallback? = null
        var connected = false
    }

    private var advert: Advert? = null
    private var discovery: Discovery? = null
    private val links = HashMap<String, Link>()

    /**
     * options is ignored here, so the strategy changes nothing, while in the library the strategy
     * limits the shape of the connections.
     */
    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void> =
        medium {
            if (advert != null) return@medium failure("Already advertising.")
            val ad = Advert(name, serviceId, callback).also { advert = it }
            for (c in clients) c.discovery?.takeIf { c !== this && it.serviceId == serviceId }?.let { d ->
                c.post { d.callback.onEndpointFound(endpointId, DiscoveredEndpointInfo(serviceId, ad.name)) }
            }
            done()
        }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> =
        medium {
            if (discovery != null) return@medium failure("Already discovering.")
            discovery = Discovery(serviceId, callback)
            for (c in clients) c.advert?.takeIf { c !== this && it.serviceId == serviceId }?.let { ad ->
                post { callback.onEndpointFound(c.endpointId, DiscoveredEndpointInfo(serviceId, ad.name)) }
            }
            done()
        }

    fun stopAdvertising() {
        medium {
            val ad = advert ?: return@medium
            advert = null
            for (c in clients) c.discovery?.takeIf { c !== this && it.serviceId == ad.serviceId }?.let { d ->
                c.post { d.callback.onEndpointLost(endpointId) }
            }
        }
    }

    fun stopDiscovery() {
        medium { discovery = null }
    }

    fun stopAllEndpoints() {
        stopAdvertising()
        stopDiscovery()
        medium {
            for (link in links.values) {
                val back = link.other.links.remove(endpointId) ?: continue
                link.other.post { back.lifecycle.onDisconnected(endpointId) }
            }
            links.clear()
        }
    }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> =
        medium {
            val target = clients.firstOrNull { it.endpointId == endpointId && it.advert != null }
                ?: return@medium failure("Endpoint $endpointId is not advertising.")
            if (links.containsKey(endpointId)) return@medium failure("Already connected to $endpointId.")
            val ad = target.advert!!
            links[endpointId] = Link(target, callback)
            target.links[this.endpointId] = Link(this, ad.lifecycle)
            post { callback.onConnectionInitiated(endpointId, ConnectionInfo(ad.name)) }
            target.post { ad.lifecycle.onConnectionInitiated(this.endpointId, ConnectionInfo(name)) }
            done()
        }

    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void> =
        medium {
            val link = links[endpointId] ?: return@medium failure("No connection with $endpointId.")
            link.payloads = callback
            val back = link.other.links[this.endpointId]
            if (back?.payloads != null && !link.connected) {
                link.connected = true
                back.connected = true
                post { link.lifecycle.onConnectionResult(endpointId, ConnectionResolution(Status(0))) }
                link.other.post { back.lifecycle.onConnectionResult(this.endpointId, ConnectionResolution(Status(0))) }
            }
            done()
        }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> =
        medium {
            val link = links[endpointId]?.takeIf { it.connected } ?: return@medium failure("Not connected to $endpointId.")
            val receiver = link.other.links[this.endpointId]?.payloads ?: return@medium failure("Not connected to $endpointId.")
            val bytes = payload.asBytes()
            if (bytes != null) {
                val copy = Payload(payload.id, Payload.Type.BYTES, bytes.copyOf(), null)
                link.other.post {
                    receiver.onPayloadReceived(this.endpointId, copy)
                    receiver.onPayloadTransferUpdate(this.endpointId, PayloadTransferUpdate(payload.id, PayloadTransferUpdate.Status.SUCCESS, bytes.size.toLong()))
                }
            } else {
                // Stream payloads get no PayloadTransferUpdate in this stub, while the library
                // reports their progress and their end to the callback.
                val source = payload.asStream()!!.asInputStream()
                val pipe = PipedInputStream(64 * 1024)
                val sink = PipedOutputStream(pipe)
                pumps[payload.id] = Closeable { runCatching { pipe.close() }; runCatching { source.close() } }
                link.other.post { receiver.onPayloadReceived(this.endpointId, Payload(payload.id, Payload.Type.STREAM, null, pipe)) }
                thread(name = "nearby-stream-${payload.id}", isDaemon = true) { pump(payload.id, source, sink) }
            }
            done()
        }

    fun cancelPayload(payloadId: Long): Task<Void> {
        pumps.remove(payloadId)?.close()
        return done()
    }

    private fun pump(id: Long, source: InputStream, sink: PipedOutputStream) {
        try {
            source.use { input -> sink.use { input.copyTo(it, 64 * 1024) } }
        } catch (_: Exception) {
            // The receiver cancelled or closed the stream.
        } finally {
            pumps.remove(id)
        }
    }

    private fun post(event: () -> Unit) = events.execute(event)

    private fun <T> medium(work: () -> T): T = synchronized(clients) { work() }

    private fun done(): Task<Void> = Tasks.forResult(null)

    /**
     * Every failure here carries one fixed status code with a message, while the library gives
     * each case its own ConnectionsStatusCodes value, such as STATUS_ALREADY_ADVERTISING.
     */
    private fun failure(message: String): Task<Void> = Tasks.forException(ApiException(Status(13, message)))

    init {
        synchronized(clients) { clients += this }
    }

    private companion object {
        val clients = ArrayList<ConnectionsClient>()
        val pumps = ConcurrentHashMap<Long, Closeable>()
    }
}

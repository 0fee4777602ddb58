package co.veldatec.qshare.core

import android.content.Context
import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Pending inbound offers. An offer is announced to the UI and as a system notification, and
 * respond() records the user's decision.
 */
object Offers {
    private val pending = ConcurrentHashMap<String, Offer>()

    /** Blocks the calling thread until the user decides or the wait times out. */
    fun ask(context: Context, offer: Offer, timeoutSeconds: Long = 60): Boolean {
        pending[offer.id] = offer
        Events.emit(Events.OFFER, json())
        Notifier.offer(context, offer)
        // On timeout, await returns without a decision and accepted stays false, so the offer
        // counts as declined.
        try { offer.decided.await(timeoutSeconds, TimeUnit.SECONDS) }
        catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        // Once the offer is removed, a late respond() finds nothing and does nothing.
        pending.remove(offer.id)
        Notifier.clearOffer(context, offer)
        Events.emit(Events.OFFER, json())
        return offer.accepted
    }

    fun respond(id: String, accept: Boolean) {
        val o = pending[id] ?: return
        o.accepted = accept
        // This runs before countDown, so ask() resumes only after acceptOffer returns.
        if (accept) TransferManager.acceptOffer(o)
        o.decided.countDown()
    }

    fun json(): String = JSONArray(pending.values.map { it.toJson() }).toString()
}

/*
 * Keeps an ordered, disk-backed list of incoming and outgoing transfers (text and files over LAN,
 * Nearby or a room) and runs them. The creation methods build Transfer records and store them with
 * add(). start() claims a Runner slot and queues the work on a three-thread pool, where execute()
 * picks download or upload and turns the result into a status. Progress callbacks update bytes and
 * speed and save every so often, and changed() batches UI broadcasts onto the main thread. init
 * must run first, since app and folder are lateinit. The transfers map is guarded by this object's
 * lock, and file writes by each transfer's own lock.
 */
package co.veldatec.qshare.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import co.veldatec.qshare.engine.FatalTransferException
import co.veldatec.qshare.engine.SegmentPlan
import co.veldatec.qshare.engine.SegmentSource
import co.veldatec.qshare.engine.SegmentedDownloader
import co.veldatec.qshare.lan.LanHost
import co.veldatec.qshare.nearby.NearbyHost
import co.veldatec.qshare.room.RoomTransfers
import co.veldatec.qshare.room.RoomUploader
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/** The local transfer queue with concurrency control. */
object TransferManager {
    /**
     * Size of the thread pool, so at most three transfers execute at once; the rest stay "queued"
     * until a thread frees up.
     */
    private const val CONCURRENCY = 3
    /**
     * progress() writes a transfer to disk at most once per this interval.
     */
    private const val PROGRESS_SAVE_MS = 1000L
    /**
     * A peer-driven outgoing transfer with no report for this long becomes "waiting"; busy() keeps
     * counting waiting transfers for four times this, 60 s.
     */
    private const val STALL_MS = 15000L
    /**
     * tick() runs retryWaiting() at most once per this interval.
     */
    private const val RETRY_MS = 20000L

    private lateinit var app: Context
    /**
     * Insertion-ordered and guarded by synchronized(this); all() hands out snapshot copies, so
     * callers iterate without holding the lock.
     */
    private val transfers = LinkedHashMap<String, Transfer>()
    /**
     * Holds one Runner per transfer that is queued or executing; the putIfAbsent in start() keeps
     * a transfer from being scheduled twice.
     */
    private val runners = ConcurrentHashMap<String, Runner>()
    private val pool: ExecutorService = Executors.newFixedThreadPool(CONCURRENCY) { Thread(it, "qshare-transfer") }
    private val main = Handler(Looper.getMainLooper())
    /**
     * True while an announcement is posted but has not yet run.
     */
    private val announcing = AtomicBoolean()
    private lateinit var folder: File
    private var lastRetryAt = 0L

    /**
     * stopped may be set before the pool thread reaches the transfer, and stop is only filled in
     * once a downloader or uploader exists; execute, download and upload check stopped to cover
     * both cases.
     */
    private class Runner {
        @Volatile var stopped = false
        @Volatile var stop: (() -> Unit)? = null
    }

    /** Emits the transfer list and refreshes the transfer service. */
    private val announce = Runnable {
        // The flag is cleared before emitting, so changes made during the emit post a fresh
        // announcement.
        announcing.set(false)
        Events.emit(Events.TRANSFERS, json())
        TransferService.refresh(app)
    }

    @Synchronized
    fun init(context: Context) {
        // Later calls do nothing, so reloading from disk happens once.
        if (::app.isInitialized) return
        app = context.applicationContext
        folder = File(app.filesDir, "transfers").apply { mkdirs() }
        // Files that fail to read or parse are skipped, and sorting by createdAt makes the map's
        // order match creation order.
        folder.listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .mapNotNull { runCatching { Transfer.fromStoredJson(JSONObject(it.readText())) }.getOrNull() }
            .sortedBy { it.createdAt }
            .forEach {
                // No runner survives a restart, so a transfer stored as active is set to waiting
                // for retryWaiting to pick up.
                if (it.active) it.status = "waiting"
                transfers[it.id] = it
            }
    }

    @Synchronized fun all(): List<Transfer> = transfers.values.toList()
    @Synchronized fun get(id: String): Transfer? = transfers[id]

    /**
     * Newest first.
     */
    fun json(): String = JSONArray(all().sortedByDescending { it.createdAt }.map { it.toJson() }).toString()

    /** Work is running or waiting (a LAN/Nearby transfer waits for its peer to come back). */
    fun busy(): Boolean {
        val now = System.currentTimeMillis()
        return all().any {
            // A waiting transfer counts only if touched within 60 s; one touched 70 s ago does
            // not.
            it.active || (it.status == "waiting" && now - it.touchedAt < STALL_MS * 4)
        }
    }

    /**
     * Returns the number of running file transfers and their combined percentage, e.g. sizes 100
     * and 300 with 50 and 150 done give (2, 50).
     */
    fun summary(): Pair<Int, Int> {
        val running = all().filter { it.kind == "file" && it.status == "running" }
        val total = running.sumOf { it.size }
        // Guards the division when nothing is running or the sizes are zero.
        val pct = if (total <= 0) 0 else (running.sumOf { it.bytesDone } * 100 / total).toInt()
        return running.size to pct
    }

    private fun add(t: Transfer) {
        synchronized(this) { transfers[t.id] = t }
        // Saving comes after the map insert because save() skips ids that are not in the map.
        save(t)
        changed()
    }

    // region Creating

    fun acceptOffer(offer: Offer) {
        // Text arrives inside the offer itself, so it is stored as already done.
        offer.text?.takeIf { it.isNotEmpty() }?.let { text ->
            val t = Transfer(UUID.randomUUID().toString(), "in", offer.transport, "text").apply {
                peerId = offer.peerId
                peerName = offer.peerName
                this.text = text
                // The display name is the first line, cut to 80 characters.
                name = text.lineSequence().firstOrNull().orEmpty().take(80)
                size = text.length.toLong()
                bytesDone = size
                status = "done"
            }
            add(t)
        }
        // Each file becomes its own transfer and is started at once; the pool limits how many
        // actually run.
        for (entry in offer.files) {
            val t = Transfer(UUID.randomUUID().toString(), "in", offer.transport, "file").apply {
                peerId = offer.peerId
                peerName = offer.peerName
                session = offer.session
                token = offer.token
                itemId = entry.id
                host = offer.host
                port = offer.port
                name = entry.name
                size = entry.size
                mime = entry.mime
            }
            add(t)
            start(t)
        }
    }

    /**
     * Outgoing LAN/Nearby transfers are not started here: they wait until the peer pulls them, and
     * noteServed() reports the progress.
     */
    fun createOutgoing(session: OutSession) {
        session.text?.takeIf { it.isNotEmpty() }?.let { text ->
            val t = Transfer(UUID.randomUUID().toString(), "out", session.transport, "text").apply {
                peerId = session.peerId
                peerName = session.peerName
                this.session = session.id
                this.text = text
                name = text.lineSequence().firstOrNull().orEmpty().take(80)
                size = text.length.toLong()
                status = "waiting"
                touchedAt = System.currentTimeMillis()
            }
            add(t)
        }
        for (item in session.items) {
            val t = Transfer(UUID.randomUUID().toString(), "out", session.transport, "file").apply {
                peerId = session.peerId
                peerName = session.peerName
                this.session = session.id
                itemId = item.id
                sourceUri = item.uri
                name = item.name
                size = item.size
                mime = item.mime
                status = "waiting"
                touchedAt = System.currentTimeMillis()
            }
            add(t)
        }
    }

    /**
     * A decline fails every outgoing transfer of the session; an accept finishes only text and
     * empty files, and other files stay waiting for noteServed().
     */
    fun sessionAnswered(sessionId: String, accepted: Boolean, reason: String? = null) {
        for (t in all().filter { it.direction == "out" && it.session == sessionId }) {
            if (!accepted) {
                t.status = "failed"
                t.error = reason ?: "Declined"
            } else if (t.kind == "text" || t.size == 0L) {
                // Nothing to serve, so accepting the offer was the whole transfer.
                t.bytesDone = t.size
                t.status = "done"
            }
            save(t)
        }
        changed()
    }

    /** Download a room file, reusing an existing transfer for the same item. */
    fun downloadFromRoom(roomId: String, item: JSONObject): Transfer {
        val id = item.getString("id")
        // A repeat request returns the existing transfer and restarts it only if it is neither
        // done nor active.
        all().firstOrNull { it.direction == "in" && it.roomId == roomId && it.itemId == id }?.let {
            if (it.status != "done" && !it.active) start(it)
            return it
        }
        val t = Transfer(UUID.randomUUID().toString(), "in", "room", "file").apply {
            this.roomId = roomId
            itemId = id
            peerName = item.optString("sender_name")
            name = item.optString("name", "file")
            size = item.optLong("size")
            mime = item.optString("mime")
        }
        add(t)
        start(t)
        return t
    }

    /** Send a picked file up to a room. */
    fun uploadToRoom(roomId: String, item: ShareItem, serverItem: JSONObject): Transfer {
        val t = Transfer(UUID.randomUUID().toString(), "out", "room", "file").apply {
            this.roomId = roomId
            itemId = serverItem.getString("id")
            sourceUri = item.uri
            name = item.name
            size = item.size
            mime = item.mime
        }
        add(t)
        start(t)
        return t
    }
    // endregion

    // region Scheduling

    fun start(t: Transfer) {
        // A finished transfer is never run again.
        if (t.status == "done") return
        val runner = Runner()
        // If a runner already exists, the call returns without changing anything.
        if (runners.putIfAbsent(t.id, runner) != null) return
        t.status = "queued"
        t.error = null
        changed()
        pool.execute {
            try {
                execute(t, runner)
            } finally {
                // The runner is removed before the save, so start() can schedule the transfer
                // again afterwards; a transfer removed meanwhile is not written back.
                runners.remove(t.id)
                t.speed = 0
                if (get(t.id) != null) save(t)
                changed()
            }
        }
    }

    fun pause(id: String) {
        val t = get(id) ?: return
        if (t.status == "done" || t.status == "failed") return
        // The status is set before the stop, so execute's STOPPED branch, which only rewrites
        // "running", leaves "paused" in place.
        t.status = "paused"
        stopRunner(id)
        save(t)
        changed()
    }

    fun resume(id: String) {
        val t = get(id) ?: return
        if (t.status == "done" || t.active) return
        if (t.direction == "out" && t.transport != "room") return // the peer drives it
        // The reconnect is only requested; start() runs regardless, and the transfer goes to
        // waiting if the peer is still unreachable.
        if (t.transport == "nearby" && !NearbyHost.connected(t.peerId)) {
            NearbyHost.reconnect(app, t.peerId)
        }
        start(t)
    }

    fun remove(id: String) {
        // It leaves the map first, so a save() racing with this returns early; deleting the file
        // under t's lock pairs with the lock in save().
        val t = synchronized(this) { transfers.remove(id) } ?: return
        stopRunner(id)
        t.partial?.let { File(it).delete() }
        synchronized(t) { File(folder, "$id.json").delete() }
        changed()
    }

    /**
     * Iterates a snapshot, so removing entries while looping is fine.
     */
    fun clearFinished() = all().filter { it.status == "done" || it.status == "failed" }
        .forEach { remove(it.id) }

    private fun stopRunner(id: String) {
        runners[id]?.run {
            stopped = true
            stop?.invoke()
        }
    }

    /** Records bytes served to a peer for an outgoing transfer. */
    fun noteServed(sessionId: String, itemId: String, bytes: Long) {
        // bytes is an increment. For size 1000, done 900 and bytes 200, bytesDone is capped at
        // 1000 and the status becomes done.
        val t = all().firstOrNull { it.direction == "out" && it.session == sessionId && it.itemId == itemId }
            ?: return
        synchronized(t) {
            // A finished transfer is not updated by late reports.
            if (t.status == "done") return
            t.touchedAt = System.currentTimeMillis()
            t.bytesDone = minOf(t.size, t.bytesDone + bytes)
            measure(t)
            t.status = if (t.bytesDone >= t.size) "done" else "running"
            // Saves on completion, or otherwise at most every 2 s.
            if (t.status == "done" || System.currentTimeMillis() - t.lastSavedAt > 2000L) save(t)
        }
        changed()
    }

    /** Called periodically: mark stalled outgoing transfers as waiting, retry waiting ones. */
    fun tick() {
        val now = System.currentTimeMillis()
        var changedAny = false
        for (t in all()) {
            // Only peer-driven outgoing transfers stall this way; room uploads report through
            // progress().
            if (t.direction == "out" && t.transport != "room" && t.status == "running" && now - t.touchedAt > STALL_MS) {
                t.status = "waiting"
                t.speed = 0
                changedAny = true
            }
        }
        if (changedAny) changed()
        if (now - lastRetryAt > RETRY_MS) {
            lastRetryAt = now
            retryWaiting()
        }
    }

    fun retryWaiting(only: ((Transfer) -> Boolean)? = null) {
        for (t in all()) {
            if (t.status != "waiting") continue
            // Peer-driven outgoing transfers are skipped, since only the peer can resume them.
            if (t.direction == "out" && t.transport != "room") continue
            if (only != null && !only(t)) continue
            // Any transport other than room or lan is checked as Nearby.
            val reachable = when (t.transport) {
                "room" -> Net.online(app)
                "lan" -> LanHost.peer(t.peerId) != null
                else -> NearbyHost.connected(t.peerId)
            }
            if (reachable) start(t)
        }
    }
    // endregion

    // region Running

    private fun execute(t: Transfer, runner: Runner) {
        // The transfer was stopped while it sat in the queue.
        if (runner.stopped) return
        t.status = "running"
        // Resetting sampleAt makes measure() start a new sample instead of counting time spent
        // queued.
        t.sampleAt = 0
        changed()
        // An exception becomes FAILED, and only a FatalTransferException is marked fatal.
        val (result, fatal) = try {
            if (t.direction == "in") download(t, runner) else upload(t, runner)
        } catch (e: Exception) {
            t.error = e.message ?: e.javaClass.simpleName
            SegmentedDownloader.Result.FAILED to (e is FatalTransferException)
        }
        when (result) {
            SegmentedDownloader.Result.DONE -> {
                t.bytesDone = t.size
                t.status = "done"
                t.error = null
                if (t.direction == "in") Notifier.received(app, t)
            }
            // The status changes only if it is still "running", so a status set by pause() is
            // kept.
            SegmentedDownloader.Result.STOPPED -> if (t.status == "running") t.status = "paused"
            // Fatal errors fail; others wait to be retried.
            SegmentedDownloader.Result.FAILED -> {
                t.status = if (fatal) "failed" else "waiting"
                // The timestamp makes busy() count the waiting transfer for the next 60 s.
                t.touchedAt = System.currentTimeMillis()
            }
        }
    }

    private fun download(t: Transfer, runner: Runner): Pair<SegmentedDownloader.Result, Boolean> {
        // A zero-byte file needs no source: an empty part file is created and finished straight
        // away.
        if (t.size == 0L) {
            val empty = File(Storage.incomingDir(app), "${t.id}.part").also { it.createNewFile() }
            val file = Storage.finish(app, empty, t.name)
            t.path = file.absolutePath
            return SegmentedDownloader.Result.DONE to false
        }
        // The part path is stored on the transfer, so a later run resumes into the same file.
        val partialPath = t.partial ?: run {
            val p = File(Storage.incomingDir(app), "${t.id}.part").absolutePath
            t.partial = p
            p
        }
        var partial = File(partialPath)
        // Segments are planned once and saved, so a resumed run keeps the same plan.
        if (t.segments.isEmpty()) {
            t.segments = if (t.transport == "room") RoomTransfers.plan(app, t) else SegmentPlan.split(t.size)
            save(t)
        }
        val source: SegmentSource = when (t.transport) {
            "lan" -> LanHost.source(t)
            "nearby" -> NearbyHost.source(t)
            else -> RoomTransfers.source(app, t)
        }
        val downloader = SegmentedDownloader(
            partial, t.size, t.segments, source,
            onProgress = { progress(t, it) },
        )
        // The stop hook goes in before stopped is checked: a pause after this line reaches
        // downloader.stop(), and an earlier one is caught by the check.
        runner.stop = { downloader.stop() }
        if (runner.stopped) return SegmentedDownloader.Result.STOPPED to false
        val result = downloader.run()
        if (result == SegmentedDownloader.Result.DONE) {
            t.path = Storage.finish(app, partial, t.name).absolutePath
            // Clearing partial stops remove() from deleting the finished file.
            t.partial = null
        } else if (result == SegmentedDownloader.Result.FAILED) {
            t.error = downloader.error
        }
        return result to downloader.fatal
    }

    private fun upload(t: Transfer, runner: Runner): Pair<SegmentedDownloader.Result, Boolean> {
        val uploader = RoomUploader(app, t) { progress(t, it) }
        runner.stop = { uploader.stop() }
        // Same order as in download(): install the stop hook, then check for an earlier stop.
        if (runner.stopped) return SegmentedDownloader.Result.STOPPED to false
        val result = uploader.run()
        if (result == SegmentedDownloader.Result.FAILED) t.error = uploader.error
        return result to uploader.fatal
    }

    /**
     * bytes is the running total here, not an increment as in noteServed().
     */
    private fun progress(t: Transfer, bytes: Long) {
        t.bytesDone = bytes
        t.touchedAt = System.currentTimeMillis()
        measure(t)
        if (t.touchedAt - t.lastSavedAt > PROGRESS_SAVE_MS) save(t)
        changed()
    }

    /** Exponentially smoothed speed, sampled at most once per second. */
    private fun measure(t: Transfer) {
        val now = System.currentTimeMillis()
        if (t.sampleAt == 0L) {
            t.sampleAt = now
            t.sampleBytes = t.bytesDone
            return
        }
        val elapsed = now - t.sampleAt
        if (elapsed < 1000) return
        // maxOf keeps the rate at zero if bytesDone went backwards.
        val instant = maxOf(0, t.bytesDone - t.sampleBytes) * 1000 / elapsed
        t.speed = if (t.speed == 0L) instant else (t.speed * 6 + instant * 4) / 10
        t.sampleAt = now
        t.sampleBytes = t.bytesDone
    }
    // endregion

    // region Persistence

    private fun save(t: Transfer) {
        // It is stamped even when the write is skipped, which still holds off the next throttled
        // save.
        t.lastSavedAt = System.currentTimeMillis()
        synchronized(t) {
            // A removed transfer is not written again; remove() deletes its file under this lock.
            if (get(t.id) == null) return
            runCatching {
                // Writing a temp file and renaming it leaves the previous JSON whole if a write is
                // cut short; any I/O exception is discarded by runCatching.
                val tmp = File(folder, "${t.id}.tmp")
                tmp.writeText(t.toStoredJson().toString())
                tmp.renameTo(File(folder, "${t.id}.json"))
            }
        }
    }
    // endregion

    /** Coalesced event broadcast: many progress updates collapse into one announcement. */
    fun changed() {
        // Before init there is no context to announce with.
        if (!::app.isInitialized) return
        // Only one announcement is pending at a time, and the 200 ms delay folds a burst of
        // updates into one emit.
        if (announcing.compareAndSet(false, true)) main.postDelayed(announce, 200)
    }
}

/*
 * Exposes the phone side of qShare to React Native JavaScript as the module "QShare": device
 * identity, nearby peers, sending, transfers, clipboard, preferences and shared rooms. Most
 * methods settle their Promise directly on the bridge thread, and slower work goes through
 * background, which runs it on Engine.io. The three pickers start a system screen with
 * startActivityForResult and park their promise in a field. activityListener later takes that
 * promise by request code and resolves it with a JSON array string. initialize connects Engine,
 * the listener and Events.sink, and invalidate undoes the listener and the sink.
 */
package co.veldatec.qshare.bridge

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import co.veldatec.qshare.core.Apps
import co.veldatec.qshare.core.ContactCards
import co.veldatec.qshare.core.Device
import co.veldatec.qshare.core.Engine
import co.veldatec.qshare.core.Events
import co.veldatec.qshare.core.FileTools
import co.veldatec.qshare.core.IncomingShare
import co.veldatec.qshare.core.LocationFix
import co.veldatec.qshare.core.Offers
import co.veldatec.qshare.core.ShareItem
import co.veldatec.qshare.core.Sources
import co.veldatec.qshare.core.Storage
import co.veldatec.qshare.core.Transfer
import co.veldatec.qshare.core.TransferManager
import co.veldatec.qshare.core.WifiCards
import co.veldatec.qshare.lan.LanHost
import co.veldatec.qshare.nearby.NearbyHost
import co.veldatec.qshare.room.Room
import co.veldatec.qshare.room.RoomApi
import co.veldatec.qshare.room.RoomStore
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONArray
import org.json.JSONObject

/** The pipe between the phone and the JavaScript that draws the screen. */
class QShareModule(private val appContext: ReactApplicationContext) : ReactContextBaseJavaModule(appContext) {

    /**
     * JavaScript reaches this module by this exact name, so renaming it breaks every call from the
     * screen code.
     */
    override fun getName(): String = "QShare"

    /** Promises waiting on the result of a system screen. */
    private var pickPromise: Promise? = null
    /**
     * Holds the promise for pickFolder while the folder screen is open, and is null when no folder
     * pick is pending.
     */
    private var folderPromise: Promise? = null
    /**
     * Holds the promise for pickContact while the contacts screen is open, and is null when no
     * contact pick is pending.
     */
    private var contactPromise: Promise? = null

    /**
     * Each branch takes its promise and clears the slot before doing anything else, so a second
     * result for the same request code finds null and returns early. A cancelled screen or missing
     * data resolves "[]" instead of rejecting, so JavaScript treats it as an empty pick.
     */
    private val activityListener = object : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity, requestCode: Int, resultCode: Int, data: Intent?,
        ) {
            when (requestCode) {
                REQUEST_PICK -> {
                    // No waiting promise means the pick was already settled, for example by a
                    // newer pickFiles call, so the result is dropped.
                    val promise = pickPromise ?: return
                    pickPromise = null
                    if (resultCode != Activity.RESULT_OK || data == null) {
                        promise.resolve("[]")
                        return
                    }
                    // Multiple selection arrives in clipData, while a single pick may arrive only
                    // in data.data. The fallback runs only when clipData added nothing, so a URI
                    // is not listed twice.
                    val uris = buildList {
                        val clip = data.clipData
                        if (clip != null) {
                            for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(::add)
                        }
                        if (isEmpty()) data.data?.let(::add)
                    }
                    // Describing each URI queries the content resolver, so it runs off the bridge
                    // thread, and the promise settles with the JSON array string.
                    background(promise) {
                        JSONArray(uris.map { uri ->
                            runCatching {
                                appContext.contentResolver.takePersistableUriPermission(
                                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                                )
                            }
                            Sources.describe(appContext, uri).toJson()
                        }).toString()
                    }
                }
                REQUEST_FOLDER -> {
                    val promise = folderPromise ?: return
                    folderPromise = null
                    val treeUri = data?.data
                    if (resultCode != Activity.RESULT_OK || treeUri == null) {
                        promise.resolve("[]")
                        return
                    }
                    background(promise) {
                        // The chosen folder is zipped, and the zip comes back as a one-entry array
                        // so JavaScript gets the same shape as pickFiles.
                        val zip = FileTools.zipFolder(appContext, treeUri)
                        JSONArray(listOf(zip.toJson())).toString()
                    }
                }
                REQUEST_CONTACT -> {
                    val promise = contactPromise ?: return
                    contactPromise = null
                    val contactUri = data?.data
                    if (resultCode != Activity.RESULT_OK || contactUri == null) {
                        promise.resolve("[]")
                        return
                    }
                    background(promise) {
                        // The contact is staged as a single item and wrapped in a one-entry array,
                        // matching the shape of the other pickers.
                        JSONArray(listOf(ContactCards.stage(appContext, contactUri).toJson())).toString()
                    }
                }
            }
        }
    }

    override fun initialize() {
        super.initialize()
        // Engine is initialised first, before any picker result or event can arrive through the
        // listener or the sink set below.
        Engine.init(appContext)
        appContext.addActivityEventListener(activityListener)
        // Core code emits events through this lambda, which forwards each name and params to the
        // JavaScript event emitter. Events are silently dropped while no React instance is active.
        Events.sink = { name, params ->
            if (appContext.hasActiveReactInstance()) {
                appContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(name, params)
            }
        }
    }

    override fun invalidate() {
        // The sink is cleared first, so teardown cannot emit into a React instance that is going
        // away.
        Events.sink = null
        appContext.removeActivityEventListener(activityListener)
        super.invalidate()
    }

    /** Run work off the bridge thread and settle the promise when it is done. */
    internal fun background(promise: Promise, work: () -> Any?) {
        // The value returned by work becomes the resolved value; a null return resolves to
        // JavaScript null. Any Exception becomes a rejection with code "qshare" and the failure's
        // message, or a fixed text when the message is null.
        Engine.io.execute {
            try {
                promise.resolve(work())
            } catch (failure: Exception) {
                promise.reject("qshare", failure.message ?: "Something went wrong.", failure)
            }
        }
    }

    // ---- identity ----

    @ReactMethod
    fun configure(supabaseUrl: String, key: String, promise: Promise) {
        // Runs on the bridge thread and resolves with null once RoomApi has stored the settings;
        // it does not contact the server here.
        RoomApi.configure(appContext, supabaseUrl, key)
        promise.resolve(null)
    }

    @ReactMethod
    fun getDevice(promise: Promise) {
        // Resolves with a JSON string, not a map, so JavaScript must parse it.
        promise.resolve(
            JSONObject()
                .put("id", Device.id(appContext))
                .put("name", Device.name(appContext))
                .put("downloads", Storage.downloadDir(appContext).absolutePath)
                .toString(),
        )
    }

    @ReactMethod
    fun setDeviceName(name: String, promise: Promise) {
        // The name is stored first and both hosts are restarted after it; the promise resolves
        // with the name read back from Device, not with the argument.
        Device.setName(appContext, name)
        LanHost.restart(appContext)
        NearbyHost.restart(appContext)
        promise.resolve(Device.name(appContext))
    }

    @ReactMethod
    fun setVisible(promise: Promise) {
        // Only sets the foreground flag to true; this module has no call that sets it back to
        // false.
        Engine.setForeground(appContext, true)
        promise.resolve(null)
    }

    // ---- peers ----

    @ReactMethod
    fun nearbyPermissions(promise: Promise) {
        // The permission list is returned as a JSON array string.
        promise.resolve(JSONArray(NearbyHost.permissions()).toString())
    }

    @ReactMethod
    fun startNearbyDiscovery(promise: Promise) {
        // Discovery is started before the check, and the promise resolves with the Boolean from
        // NearbyHost.permitted.
        NearbyHost.discover(appContext)
        promise.resolve(NearbyHost.permitted(appContext))
    }

    @ReactMethod
    fun stopNearbyDiscovery(promise: Promise) {
        NearbyHost.stopDiscovery()
        promise.resolve(null)
    }

    @ReactMethod
    fun getPeers(promise: Promise) = promise.resolve(Engine.peersJson())

    // ---- sending ----

    @ReactMethod
    fun pickFiles(promise: Promise) {
        // Without a current activity no screen can be launched, so the call fails at once and the
        // slot is left untouched.
        val activity = appContext.currentActivity ?: run {
            promise.reject("qshare", "qShare is not on screen.")
            return
        }
        // Only one file pick can be pending. An older promise is resolved with "[]", as if
        // cancelled, before it is replaced, so an earlier JavaScript await does not hang.
        pickPromise?.resolve("[]")
        pickPromise = promise
        // The persistable flag on this document request is what lets the listener take a lasting
        // read grant on each picked URI.
        val picker = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        try {
            activity.startActivityForResult(picker, REQUEST_PICK)
        } catch (failure: Exception) {
            // The slot is cleared when launching fails, so a stray result cannot settle a promise
            // that was already rejected.
            pickPromise = null
            promise.reject("qshare", "No file picker is available on this phone.", failure)
        }
    }

    @ReactMethod
    fun pickContact(promise: Promise) {
        val activity = appContext.currentActivity ?: run {
            promise.reject("qshare", "qShare is not on screen.")
            return
        }
        contactPromise?.resolve("[]")
        contactPromise = promise
        try {
            activity.startActivityForResult(
                Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
                REQUEST_CONTACT,
            )
        } catch (failure: Exception) {
            contactPromise = null
            promise.reject("qshare", "No contacts app is available on this phone.", failure)
        }
    }

    @ReactMethod
    fun getLocation(promise: Promise) {
        // The callback settles the promise exactly one way: with the fix as a string, or a
        // rejection using problem or a fixed text when problem is null.
        LocationFix.current(appContext) { fix, problem ->
            if (fix != null) promise.resolve(fix.toString())
            else promise.reject("qshare", problem ?: "Could not find your location.")
        }
    }

    @ReactMethod
    fun joinWifi(ssid: String, password: String, security: String, promise: Promise) {
        val activity = appContext.currentActivity ?: run {
            promise.reject("qshare", "qShare is not on screen.")
            return
        }
        // WifiCards.join runs on the activity's UI thread, and its return value or exception
        // settles the promise from there.
        activity.runOnUiThread {
            try {
                promise.resolve(WifiCards.join(activity, ssid, password, security))
            } catch (failure: Exception) {
                promise.reject("qshare", failure.message ?: "Could not open Wi-Fi settings.", failure)
            }
        }
    }

    @ReactMethod
    fun getClipboard(promise: Promise) {
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is used, coerced to text. An empty or missing clipboard
        // resolves an empty string, not null.
        val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(appContext)?.toString().orEmpty()
        promise.resolve(text)
    }

    /** Remember a small piece of the screen between sessions. */
    @ReactMethod
    fun getPref(key: String, promise: Promise) {
        // Keys are namespaced with a "ui." prefix, so key "theme" reads "ui.theme". An unset key
        // resolves null.
        promise.resolve(Device.prefs(appContext).getString("ui.$key", null))
    }

    @ReactMethod
    fun setPref(key: String, value: String, promise: Promise) {
        // apply writes to disk asynchronously, so the promise resolves before the write has
        // finished.
        Device.prefs(appContext).edit().putString("ui.$key", value).apply()
        promise.resolve(null)
    }

    @ReactMethod
    fun listApps(promise: Promise) = background(promise) { Apps.list(appContext) }

    @ReactMethod
    fun appItems(packagesJson: String, promise: Promise) = background(promise) {
        // packagesJson must be a JSON array of package names, such as ["a.b","c.d"]; any other
        // shape throws and rejects the promise.
        val wanted = JSONArray(packagesJson)
        val names = (0 until wanted.length()).map { wanted.getString(it) }
        Apps.items(appContext, names).map { it.toJson() }.let(::JSONArray).toString()
    }

    /** Shares handed over by another app. */
    @ReactMethod
    fun consumeIncoming(promise: Promise) = background(promise) { IncomingShare.consume(appContext) }

    @ReactMethod
    fun sendToPeer(peerId: String, transport: String, itemsJson: String, text: String?, promise: Promise) {
        try {
            // Runs on the bridge thread. A null or empty text becomes null, so "" is sent as no
            // text at all.
            Engine.send(peerId, transport, ShareItem.listFromJson(itemsJson), text.orEmpty().ifEmpty { null })
            promise.resolve(null)
        } catch (failure: Exception) {
            promise.reject("qshare", failure.message ?: "Could not send.", failure)
        }
    }

    @ReactMethod
    fun getOffers(promise: Promise) = promise.resolve(Offers.json())

    @ReactMethod
    fun respondOffer(id: String, accept: Boolean, promise: Promise) {
        Offers.respond(id, accept)
        promise.resolve(null)
    }

    // ---- transfers ----

    @ReactMethod
    fun getTransfers(promise: Promise) = promise.resolve(TransferManager.json())

    @ReactMethod
    fun pauseTransfer(id: String, promise: Promise) {
        TransferManager.pause(id)
        promise.resolve(null)
    }

    @ReactMethod
    fun resumeTransfer(id: String, promise: Promise) {
        TransferManager.resume(id)
        promise.resolve(null)
    }

    @ReactMethod
    fun removeTransfer(id: String, promise: Promise) {
        TransferManager.remove(id)
        promise.resolve(null)
    }

    @ReactMethod
    fun clearFinished(promise: Promise) {
        TransferManager.clearFinished()
        promise.resolve(null)
    }

    @ReactMethod
    fun openTransfer(id: String, promise: Promise) {
        try {
            // error throws an IllegalStateException whose message is caught below and passed to
            // JavaScript.
            FileTools.open(appContext, TransferManager.get(id) ?: error("That transfer is gone."))
            promise.resolve(null)
        } catch (failure: Exception) {
            promise.reject("qshare", failure.message ?: "Could not open that file.", failure)
        }
    }

    @ReactMethod
    fun showFolder(promise: Promise) = promise.resolve(FileTools.showFolder(appContext))

    @ReactMethod
    fun unzipTransfer(id: String, promise: Promise) = background(promise) {
        // The unzip result is turned into a string before it settles the promise.
        FileTools.unzip(appContext, TransferManager.get(id) ?: error("That transfer is gone.")).toString()
    }

    @ReactMethod
    fun pickFolder(promise: Promise) {
        val activity = appContext.currentActivity ?: run {
            promise.reject("qshare", "qShare is not on screen.")
            return
        }
        folderPromise?.resolve("[]")
        folderPromise = promise
        try {
            activity.startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                REQUEST_FOLDER,
            )
        } catch (failure: Exception) {
            folderPromise = null
            promise.reject("qshare", "No file manager is available on this phone.", failure)
        }
    }

    @ReactMethod
    fun movieInfo(id: String, promise: Promise) = background(promise) {
        // Looks up the transfer the same way as the transfer helper below, and a missing one
        // rejects with the same message.
        FileTools.movieInfo(TransferManager.get(id) ?: error("That transfer is gone.")).toString()
    }

    @ReactMethod
    fun saveSubtitle(id: String, url: String, language: String, extension: String, promise: Promise) =
        background(promise) {
            FileTools.saveSubtitle(appContext, TransferManager.get(id) ?: error("That transfer is gone."), url, language, extension)
        }

    /**
     * A missing id throws, and inside background that throw becomes a rejection carrying this
     * message.
     */
    private fun transfer(id: String): Transfer =
        TransferManager.get(id) ?: error("That transfer is gone.")

    @ReactMethod
    fun readSubtitle(id: String, name: String, promise: Promise) = background(promise) {
        FileTools.readSubtitle(transfer(id), name)
    }

    @ReactMethod
    fun saveTranslation(id: String, sourceName: String, language: String, text: String, promise: Promise) =
        background(promise) {
            FileTools.saveTranslation(appContext, transfer(id), sourceName, language, text)
        }

    @ReactMethod
    fun copyText(text: String, promise: Promise) {
        (appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("qShare", text))
        promise.resolve(null)
    }

    // ---- rooms ----

    @ReactMethod
    fun roomList(promise: Promise) {
        // Rooms are listed newest joined first.
        promise.resolve(RoomStore.list(appContext).sortedByDescending { it.joinedAt }
            .map { it.toJson() }.let(::JSONArray).toString())
    }

    @ReactMethod
    fun roomCreate(promise: Promise) = background(promise) {
        val room = Room.fromServer(RoomApi.call(appContext, "create_room", JSONObject().put("name", Device.name(appContext))))
        RoomStore.save(appContext, room)
        room.toJson().toString()
    }

    @ReactMethod
    fun roomJoin(code: String, promise: Promise) = background(promise) {
        // The code is upper-cased and stripped of everything but letters and digits, so " ab-12
        // cd" becomes "AB12CD".
        val cleaned = code.uppercase().filter { it.isLetterOrDigit() }
        // A room already stored with that code is returned without calling the server.
        RoomStore.list(appContext).firstOrNull { it.code == cleaned }?.let { return@background it.toJson().toString() }
        val room = Room.fromServer(
            RoomApi.call(appContext, "join_room", JSONObject().put("code", cleaned).put("name", Device.name(appContext))),
        )
        RoomStore.save(appContext, room)
        room.toJson().toString()
    }

    @ReactMethod
    fun roomLeave(roomId: String, promise: Promise) {
        RoomStore.remove(appContext, roomId)
        promise.resolve(null)
    }

    @ReactMethod
    fun roomState(roomId: String, promise: Promise) = background(promise) {
        // The state call runs first; if it throws, the waiting room transfers are not retried.
        val state = RoomApi.call(appContext, "room_state", room(roomId).auth())
        // Retry this room's transfers that are waiting.
        TransferManager.retryWaiting { it.transport == "room" && it.roomId == roomId }
        state.toString()
    }

    @ReactMethod
    fun roomSendText(roomId: String, text: String, promise: Promise) = background(promise) {
        RoomApi.call(appContext, "add_text", room(roomId).auth().put("text", text)).toString()
    }

    @ReactMethod
    fun roomSendItems(roomId: String, itemsJson: String, promise: Promise) = background(promise) {
        val room = room(roomId)
        // Items are registered one at a time. If one call throws, the promise rejects, and uploads
        // already started for earlier items are left running.
        var sent = 0
        ShareItem.listFromJson(itemsJson).forEach { item ->
            val reply = RoomApi.call(
                appContext, "add_file",
                room.auth().put("name", item.name).put("mime", item.mime).put("size", item.size),
            )
            // The server's add_file reply is handed to TransferManager, which starts the upload.
            TransferManager.uploadToRoom(roomId, item, reply)
            sent++
        }
        // Resolves with how many items were registered, such as 3 for three items.
        sent
    }

    @ReactMethod
    fun roomDownload(roomId: String, itemJson: String, promise: Promise) {
        try {
            // Runs synchronously and resolves with the id of the new download transfer, which
            // JavaScript can use with the transfer methods.
            promise.resolve(TransferManager.downloadFromRoom(roomId, JSONObject(itemJson)).id)
        } catch (failure: Exception) {
            promise.reject("qshare", failure.message ?: "Could not start the download.", failure)
        }
    }

    @ReactMethod
    fun roomDeleteItem(roomId: String, itemId: String, promise: Promise) = background(promise) {
        // Deleting an item also drops any of our outgoing transfers for it.
        TransferManager.all().filter { it.roomId == roomId && it.itemId == itemId && it.direction == "out" }
            .forEach { TransferManager.remove(it.id) }
        // The server item is deleted after the local outgoing transfers are removed, and the
        // promise resolves with null.
        RoomApi.call(appContext, "delete_item", room(roomId).auth().put("item_id", itemId))
        null
    }

    /**
     * Only rooms stored on this phone can be used; an unknown id throws, and background turns that
     * into a rejection.
     */
    private fun room(roomId: String): Room =
        RoomStore.get(appContext, roomId) ?: error("You are not in that room.")

    // ---- event emitter hooks ----

    /** Required by React Native's event emitter. */
    @ReactMethod
    fun addListener(eventName: String) = Unit

    /**
     * Does nothing, since events go out through Events.sink; the count is a Double because
     * JavaScript numbers arrive as Double.
     */
    @ReactMethod
    fun removeListeners(count: Double) = Unit

    /**
     * The activityListener switch uses these codes to tell the three picker results apart, so each
     * value must stay distinct.
     */
    private companion object {
        const val REQUEST_PICK = 7301
        const val REQUEST_FOLDER = 7303
        const val REQUEST_CONTACT = 7302
    }
}

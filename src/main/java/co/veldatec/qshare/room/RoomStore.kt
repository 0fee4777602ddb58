/*
 * Keeps paired rooms, tokens included, as one JSON array string under the "rooms" pref; save and
 * remove re-read and rewrite the whole array under the object's lock.
 */
package co.veldatec.qshare.room

import android.content.Context
import co.veldatec.qshare.core.Device
import org.json.JSONArray

/**
 * This phone's paired rooms, kept as a JSON array in the device prefs,
 * each with its access token.
 */
object RoomStore {
    @Synchronized
    fun list(context: Context): List<Room> = runCatching {
        // An unparsable array or any entry missing a required field yields an empty list instead
        // of throwing.
        val arr = JSONArray(Device.prefs(context).getString("rooms", "[]"))
        (0 until arr.length()).map { Room.fromStoredJson(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    /**
     * A null roomId matches no room, so the result is null.
     */
    fun get(context: Context, roomId: String?): Room? = list(context).find { it.roomId == roomId }

    @Synchronized
    fun save(context: Context, room: Room) {
        // Re-pairing with a known roomId replaces the old entry and moves it to the end.
        write(context, list(context).filterNot { it.roomId == room.roomId } + room)
    }

    @Synchronized
    fun remove(context: Context, roomId: String) {
        write(context, list(context).filterNot { it.roomId == roomId })
    }

    private fun write(context: Context, rooms: List<Room>) {
        Device.prefs(context).edit()
            .putString("rooms", JSONArray(rooms.map { it.toStoredJson() }).toString())
            .apply()
    }
}

package co.veldatec.qshare.room

import org.json.JSONObject

/** A pairing of this phone with a Share Room. */
class Room(
    val roomId: String,
    val code: String,
    val memberId: String,
    val token: String,
    /** Expiry as given by the service; empty when it sent none. */
    val expiresAt: String,
    /** Local epoch millis of when this device paired. */
    val joinedAt: Long,
) {
    /** The auth block sent in the body of service calls. */
    fun auth(): JSONObject = JSONObject()
        .put("room_id", roomId)
        .put("member_id", memberId)
        .put("token", token)

    /**
     * toJson leaves the token out; only this stored form carries it, so that fromStoredJson can
     * read it back.
     */
    fun toStoredJson(): JSONObject = toJson().put("token", token)
    fun toJson(): JSONObject = JSONObject()
        .put("roomId", roomId)
        .put("code", code)
        .put("memberId", memberId)
        .put("expiresAt", expiresAt)
        .put("joinedAt", joinedAt)

    companion object {
        // A missing code, ids or token throws JSONException. A missing expiresAt becomes empty and
        // a missing joinedAt becomes 0.
        fun fromStoredJson(o: JSONObject) = Room(
            roomId = o.getString("roomId"),
            code = o.getString("code"),
            memberId = o.getString("memberId"),
            token = o.getString("token"),
            expiresAt = o.optString("expiresAt"),
            joinedAt = o.optLong("joinedAt"),
        )

        // The service uses snake_case keys. joinedAt is taken from this phone's clock when the
        // answer is parsed, not from the service.
        fun fromServer(o: JSONObject) = Room(
            roomId = o.getString("room_id"),
            code = o.getString("code"),
            memberId = o.getString("member_id"),
            token = o.getString("token"),
            expiresAt = o.optString("expires_at"),
            joinedAt = System.currentTimeMillis(),
        )
    }
}

package co.veldatec.qshare.core

import org.json.JSONObject

/** A device we can share with; only id, name and transport are persisted. */
class Peer(
    val id: String,
    val name: String,
    val transport: String,
    val host: String? = null,
    val port: Int = 0,
    val endpointId: String? = null,
) {
    /**
     * Only these three fields are written. host, port and endpointId are left out.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("transport", transport)
}

package co.veldatec.qshare.room

import android.content.Context
import co.veldatec.qshare.core.Device
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The client for the room service: every call POSTs a JSON action to the
 * configured function URL. HttpURLConnection blocks, so call it off the main thread.
 */
object RoomApi {
    fun configure(context: Context, supabaseUrl: String, key: String) {
        Device.prefs(context).edit()
            .putString("apiUrl", supabaseUrl.trimEnd('/') + "/functions/v1/qshare")
            .putString("apiKey", key)
            .apply()
    }

    /** POST a JSON action; returns the parsed answer or throws [ApiException]. */
    fun call(context: Context, action: String, body: JSONObject = JSONObject()): JSONObject {
        val prefs = Device.prefs(context)
        val url = prefs.getString("apiUrl", null)
        // 503 is not in ApiException.permanent, so a build without a URL fails as retryable rather
        // than fatal.
        if (url == null || !url.startsWith("http")) {
            throw ApiException(503, "Share rooms are not set up in this build.")
        }
        val key = prefs.getString("apiKey", "") ?: ""
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // The same key goes out both as the apikey header and as the bearer token.
            conn.setRequestProperty("apikey", key)
            conn.setRequestProperty("Authorization", "Bearer $key")

            val code: Int
            try {
                // This puts "action" into the caller's body object itself.
                conn.outputStream.use { it.write(body.put("action", action).toString().toByteArray(Charsets.UTF_8)) }
                code = conn.responseCode
            } catch (e: IOException) {
                // Sending the request or getting a status failed: report it as a connection problem.
                throw IOException("Could not reach share rooms. Check your internet connection and try again.", e)
            }
            // Either stream may be null. A null or empty body then gives a null json.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
            // Error answers may carry {"error": "..."}; a body that is not
            // JSON at all is surfaced by the status code like any other refusal.
            val json = runCatching { JSONObject(text ?: "") }.getOrNull()
            if (code !in 200..299) {
                val error = json?.optString("error").orEmpty().ifEmpty { "The room service answered $code." }
                throw ApiException(code, error)
            }
            // A 2xx answer with no body or a non-JSON body comes back as an empty object.
            return json ?: JSONObject()
        } finally {
            // Runs on every path, including the thrown ApiException.
            conn.disconnect()
        }
    }
}

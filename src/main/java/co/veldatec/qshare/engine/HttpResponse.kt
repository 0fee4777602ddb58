package co.veldatec.qshare.engine

import java.io.ByteArrayInputStream
import java.io.InputStream
import org.json.JSONObject

/** An answer for [MiniHttpServer]; the body stream, when there is one, has [length] bytes. */
class HttpResponse(
    val status: Int,
    val headers: Map<String, String> = emptyMap(),
    val body: InputStream? = null,
    val length: Long = 0,
) {
    companion object {
        fun json(text: String, status: Int = 200): HttpResponse {
            val bytes = text.toByteArray(Charsets.UTF_8)
            return HttpResponse(status, mapOf("Content-Type" to "application/json"), ByteArrayInputStream(bytes), bytes.size.toLong())
        }

        fun error(status: Int, message: String): HttpResponse =
            json(JSONObject().put("error", message).toString(), status)
    }
}

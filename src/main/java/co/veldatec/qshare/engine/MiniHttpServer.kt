package co.veldatec.qshare.engine

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A small HTTP/1.1 server on an ephemeral port of every interface. Each connection is served on
 * its own thread and answers one request, then closes.
 */
class MiniHttpServer(private val handler: (HttpRequest) -> HttpResponse) {
    @Volatile private var socket: ServerSocket? = null
    private var pool: ExecutorService? = null

    val port: Int get() = socket?.localPort ?: 0

    /** Binds and starts accepting; returns the port. */
    @Throws(IOException::class)
    fun start(): Int {
        val server = ServerSocket(0)
        val workers = Executors.newCachedThreadPool { Thread(it, "qshare-http").apply { isDaemon = true } }
        socket = server
        pool = workers
        Thread({
            while (!server.isClosed) {
                val client = try { server.accept() } catch (_: IOException) { break }
                workers.execute { serve(client) }
            }
        }, "qshare-http-accept").apply { isDaemon = true }.start()
        return server.localPort
    }

    fun stop() {
        runCatching { socket?.close() }
        pool?.shutdown()
        socket = null
        pool = null
    }

    private fun serve(client: Socket) = client.use {
        val input = BufferedInputStream(client.getInputStream())
        val request = try { read(input, client) } catch (_: Exception) { return }
        val response = try { handler(request) } catch (e: Exception) { HttpResponse.error(500, e.message ?: "server error") }
        try {
            val out = client.getOutputStream().buffered()
            val head = StringBuilder("HTTP/1.1 ${response.status} ${reason(response.status)}\r\n")
            response.headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
            head.append("Content-Length: ${if (response.body != null) response.length else 0}\r\n")
            head.append("Connection: close\r\n\r\n")
            out.write(head.toString().toByteArray(Charsets.ISO_8859_1))
            response.body?.use { it.copyTo(out, 64 * 1024) }
            out.flush()
        } catch (_: IOException) {
            // The client went away; the body stream is closed above either way.
        } finally {
            runCatching { response.body?.close() }
        }
    }

    private fun read(input: InputStream, client: Socket): HttpRequest {
        val line = readLine(input).split(' ')
        if (line.size < 2) throw IOException("bad request line")
        val headers = HashMap<String, String>()
        while (true) {
            val header = readLine(input)
            if (header.isEmpty()) break
            val colon = header.indexOf(':')
            if (colon > 0) headers[header.substring(0, colon).trim().lowercase()] = header.substring(colon + 1).trim()
        }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(body, read, length - read)
            if (n < 0) throw IOException("body cut short")
            read += n
        }
        val target = line[1]
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        return HttpRequest(line[0], decode(target.substringBefore('?')), query, headers, body, client.inetAddress)
    }

    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) { if (line.isEmpty()) throw IOException("connection closed"); break }
            if (c == '\n'.code) break
            if (c != '\r'.code) line.append(c.toChar())
        }
        return line.toString()
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun reason(status: Int) = when (status) {
        200 -> "OK"
        206 -> "Partial Content"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        416 -> "Range Not Satisfiable"
        500 -> "Internal Server Error"
        503 -> "Service Unavailable"
        else -> "Status"
    }
}

package co.veldatec.qshare.engine

import java.net.InetAddress

/** One request as [MiniHttpServer] read it: the query is decoded and header names are lower-case. */
class HttpRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
    val remote: InetAddress,
)

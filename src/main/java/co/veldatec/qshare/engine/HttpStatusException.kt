package co.veldatec.qshare.engine

import java.io.IOException

/** A non-2xx HTTP answer, with its status code. */
class HttpStatusException(val status: Int, message: String) : IOException(message)

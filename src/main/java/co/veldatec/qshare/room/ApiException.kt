package co.veldatec.qshare.room

import java.io.IOException

/**
 * A non-2xx answer from the room service, with its status code.
 */
class ApiException(val status: Int, message: String) : IOException(message) {
    /** True for 401, 403 and 404: answers that retrying will not change. */
    val permanent get() = status == 401 || status == 403 || status == 404
}

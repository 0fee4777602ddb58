package co.veldatec.qshare.core

import java.io.FilterInputStream
import java.io.InputStream

/** Caps how many bytes can be read from the wrapped stream. */
class BoundedInputStream(input: InputStream, private var left: Long) : FilterInputStream(input) {
    override fun read(): Int {
        if (left <= 0) return -1
        val c = super.read()
        // End of stream (-1) does not use up budget.
        if (c >= 0) left -= 1
        return c
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (left <= 0) return -1
        // The request is clamped to the budget. With left 10 and len 4096, at most 10 bytes are
        // read. The clamped value always fits in an Int.
        val n = super.read(b, off, minOf(len.toLong(), left).toInt())
        if (n > 0) left -= n
        return n
    }

    // Never report more than the remaining budget.
    override fun available(): Int = minOf(super.available().toLong(), left).toInt()
}

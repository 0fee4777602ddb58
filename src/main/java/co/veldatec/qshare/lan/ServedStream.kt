package co.veldatec.qshare.lan

import co.veldatec.qshare.core.TransferManager
import java.io.FilterInputStream
import java.io.InputStream

/**
 * Wraps a file stream being served and reports the bytes read through it to
 * [TransferManager], in batches of at least 512 KiB and once more on close.
 */
class ServedStream(
    input: InputStream,
    private val session: String,
    private val itemId: String,
) : FilterInputStream(input) {

    private var unreported = 0L

    /**
     * Only this array read is counted; FilterInputStream's read(ByteArray) comes through here too.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        if (n > 0) {
            unreported += n
            // 512 * 1024 is 524,288 bytes, so a 1 MiB file read in 64 KiB chunks reports twice
            // during reads.
            if (unreported >= 512 * 1024) flushCount()
        }
        return n
    }

    override fun close() {
        flushCount()
        super.close()
    }

    private fun flushCount() {
        // With nothing pending no call is made, so closing twice reports only once.
        if (unreported <= 0) return
        TransferManager.noteServed(session, itemId, unreported)
        unreported = 0
    }
}

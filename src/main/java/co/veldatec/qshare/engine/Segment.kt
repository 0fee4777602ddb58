package co.veldatec.qshare.engine

/**
 * One contiguous slice of the download. [done] counts committed bytes of this slice: the worker
 * advances it only after those bytes were written to the file, so an interrupted slice resumes from
 * exactly the last written byte rather than repeating work.
 */
class Segment(val index: Int, val start: Long, val end: Long, done: Long = 0, val sha256: String? = null) {
    val length: Long get() = end - start
    /**
     * Volatile because a worker thread advances it while run() reads it from another thread for
     * progress.
     */
    @Volatile var done: Long = done
    val complete: Boolean get() = done >= length
}

package co.veldatec.qshare.engine

/** Divides an offer into slices. Slices stay large enough to be worth their own connection. */
object SegmentPlan {
    const val PARALLEL = 5
    const val MIN_SEGMENT = 256L * 1024

    fun split(size: Long, parts: Int = PARALLEL, minSegment: Long = MIN_SEGMENT): List<Segment> {
        if (size <= 0) return emptyList()
        // At most one slice per minSegment bytes, clamped to 1..parts: 1 MiB gives 4 slices, 100
        // KiB gives 1.
        val count = (size / minSegment).coerceIn(1, parts.toLong()).toInt()
        val base = size / count
        return (0 until count).map { i ->
            val start = i * base
            // The last slice takes the remainder: size 10 in 3 slices gives 0–3, 3–6, 6–10.
            Segment(i, start, if (i == count - 1) size else start + base)
        }
    }

    /**
     * Fixed-size slices, each carrying the expected SHA-256 from [hashes], if one is given. A
     * receiver hashes a slice's bytes once it has been written and fetches the slice again when
     * the digests disagree.
     */
    fun fixed(size: Long, partSize: Long, hashes: Map<Int, String> = emptyMap()): List<Segment> {
        if (size <= 0 || partSize <= 0) return emptyList()
        // Rounds up: size 10 with partSize 4 gives 3 slices, the last covering 8–10.
        val count = ((size + partSize - 1) / partSize).toInt()
        return (0 until count).map { i ->
            val start = i * partSize
            Segment(i, start, minOf(size, start + partSize), sha256 = hashes[i])
        }
    }

    /** How many slices an offer of this size is divided into. */
    fun partCount(size: Long, partSize: Long): Int =
        if (size <= 0) 0 else ((size + partSize - 1) / partSize).toInt()
}

/*
 * Stand-in for Nearby Connections' Payload (play-services-nearby, which no registry here serves):
 * BYTES carry an array, STREAM an InputStream that the receiver reads as the sender's is pumped.
 */
package com.google.android.gms.nearby.connection

import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong

class Payload internal constructor(val id: Long, val type: Int, private val bytes: ByteArray?, private val stream: InputStream?) {
    object Type {
        const val BYTES = 1
        const val STREAM = 3
    }

    class Stream internal constructor(private val input: InputStream) {
        fun asInputStream(): InputStream = input
    }

    fun asBytes(): ByteArray? = bytes

    fun asStream(): Stream? = stream?.let(::Stream)

    companion object {
        private val ids = AtomicLong(System.nanoTime())

        fun fromBytes(bytes: ByteArray) = Payload(ids.incrementAndGet(), Type.BYTES, bytes, null)

        fun fromStream(input: InputStream) = Payload(ids.incrementAndGet(), Type.STREAM, null, input)
    }
}

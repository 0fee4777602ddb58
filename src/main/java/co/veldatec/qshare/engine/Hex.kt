package co.veldatec.qshare.engine

/** Lowercase hexadecimal text of bytes. */
object Hex {
    fun of(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}

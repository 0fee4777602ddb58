package co.veldatec.qshare.core

/** One entry in a peer's published manifest, as it arrives over the wire. */
class RemoteFile(
    val id: String,
    val name: String,
    val size: Long,
    val mime: String,
)

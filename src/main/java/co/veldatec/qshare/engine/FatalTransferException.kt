package co.veldatec.qshare.engine

import java.io.IOException

/** A failure that retrying cannot mend: the transfer fails instead of waiting. */
class FatalTransferException(message: String) : IOException(message)

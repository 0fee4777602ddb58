/*
 * Turns content URIs or absolute file paths into ShareItem descriptions and readable streams.
 * describe asks the content resolver for name and size, falling back to the descriptor's size and
 * an extension-based MIME guess. stage builds on describe and copies the bytes under
 * filesDir/staged, so the item's uri becomes an absolute path. open reads either form starting at
 * a byte offset.
 */
package co.veldatec.qshare.core

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID

object Sources {
    /**
     * Open a stream positioned at [offset]. Plain file paths are opened directly and can
     * seek freely.
     */
    fun open(context: Context, uri: String, offset: Long): InputStream {
        // A leading slash marks an absolute path, such as the ones stage produces; the channel
        // seeks without reading.
        if (uri.startsWith("/")) return FileInputStream(uri).also { it.channel.position(offset) }
        val fd = context.contentResolver.openFileDescriptor(Uri.parse(uri), "r")
            ?: throw IOException("That file can no longer be opened.")
        val stream = ParcelFileDescriptor.AutoCloseInputStream(fd)
        try {
            // The descriptor's channel can seek regular files; if that throws, the fallback reads
            // and discards bytes instead.
            stream.channel.position(offset)
        } catch (_: IOException) {
            // Not seekable (e.g. a pipe): skip forward by reading.
            val buf = ByteArray(65536)
            var skipped = 0L
            while (skipped < offset) {
                // Each read is capped at what is left to skip: offset 100000 reads 65536, then
                // 34464, ending exactly at the offset.
                val n = stream.read(buf, 0, minOf(buf.size.toLong(), offset - skipped).toInt())
                // The stream is closed before throwing, so the descriptor is not left open.
                if (n < 0) { stream.close(); throw IOException("That file is shorter than expected.") }
                skipped += n
            }
        }
        return stream
    }

    /** Resolve a picked file's display name, size and MIME type. */
    fun describe(context: Context, uri: Uri): ShareItem {
        var name: String? = null
        // A size of -1 means unknown until some source supplies it; maxOf later clamps it to 0.
        var size = -1L
        runCatching {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    name = c.getString(0)
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
        }
        if (size < 0) {
            size = runCatching {
                context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
            }.getOrDefault(-1L)
        }
        val mime = context.contentResolver.getType(uri) ?: guessMime(name)
        return ShareItem(
            id = UUID.randomUUID().toString(),
            uri = uri.toString(),
            name = name ?: uri.lastPathSegment ?: "file",
            size = maxOf(0L, size),
            mime = mime, kind = "file",
        )
    }

    /** Copy the file into app-owned storage and return an item that reads from there. */
    fun stage(context: Context, uri: Uri): ShareItem {
        val base = describe(context, uri)
        // Each copy gets its own folder named by the item id, so two files with the same cleaned
        // name don't collide.
        val dir = File(stagingDir(context), base.id).apply { mkdirs() }
        val target = File(dir, Storage.cleanName(base.name))
        context.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output, 262144) }
        } ?: throw IOException("That file can no longer be opened.")
        // size comes from the written copy, not from the provider's report.
        return ShareItem(
            id = base.id, uri = target.absolutePath, name = base.name,
            size = target.length(), mime = base.mime, kind = "file",
        )
    }

    fun stagingDir(context: Context) = File(context.filesDir, "staged")

    fun guessMime(name: String?): String {
        val ext = name?.substringAfterLast('.', "")?.lowercase().orEmpty()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }
}

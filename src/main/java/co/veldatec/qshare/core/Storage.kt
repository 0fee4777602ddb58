package co.veldatec.qshare.core

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File
import java.io.IOException

// Where finished files land. Downloads go to the public Download/qShare folder when it's writable,
// otherwise to the app's own external dir, and last to internal storage. Partial files live in a
// hidden .incoming folder until a transfer completes.
object Storage {

    fun downloadDir(context: Context): File {
        val public = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "qShare")
        if (publicWritable(public)) return public
        val fallback = context.getExternalFilesDir(null)?.let { File(it, "qShare") }
        if (fallback != null && publicWritable(fallback)) return fallback
        return File(context.filesDir, "received").also { it.mkdirs() }
    }

    fun incomingDir(context: Context): File = File(downloadDir(context), ".incoming").also { it.mkdirs() }

    // Move a completed partial into the download folder under a clean, collision-free name.
    @Throws(IOException::class)
    fun finish(context: Context, partial: File, name: String): File {
        // A partial sits in downloadDir/.incoming, so its grandparent is the download folder it
        // was started in. The current folder is only used when the partial has no grandparent.
        val dir = partial.parentFile?.parentFile ?: downloadDir(context)
        val target = unique(dir, cleanName(name))
        // renameTo fails across filesystems, so fall back to copy then delete. copyTo refuses an
        // existing target, which unique() rules out.
        if (!partial.renameTo(target)) {
            partial.copyTo(target)
            partial.delete()
        }
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), null, null)
        return target
    }

    fun cleanName(name: String): String {
        val cleaned = name
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .trim()
            .trimStart('.')
            .take(120)
        // A name that cleans down to nothing, such as "...", becomes "file".
        return cleaned.ifEmpty { "file" }
    }

    private fun unique(dir: File, name: String): File {
        val first = File(dir, name)
        if (!first.exists()) return first
        val dot = name.lastIndexOf('.')
        // "photo.jpg" becomes "photo (1).jpg" and "a.tar.gz" becomes "a.tar (1).gz". Only the last
        // dot splits.
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var n = 1
        while (true) {
            val candidate = File(dir, "$base ($n)$ext")
            if (!candidate.exists()) return candidate
            n++
        }
    }

    // Probe by creating and deleting a throwaway file.
    private fun publicWritable(dir: File): Boolean = try {
        dir.mkdirs()
        val probe = File(dir, ".probe-${System.nanoTime()}")
        // The nanoTime name avoids clashing with an existing file. Any exception, or createNewFile
        // returning false, counts as not writable.
        probe.createNewFile().also { probe.delete() }
    } catch (e: Exception) {
        false
    }
}

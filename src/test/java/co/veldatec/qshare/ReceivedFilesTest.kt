/*
 * Works with files that have already arrived. Each is delivered by Js.receive from a local HTTP
 * peer and then opened with a view intent, unzipped, or given subtitles fetched from another local
 * server. The test also checks rejections for an unknown transfer and for a path that escapes the
 * movie's folder, and that showFolder reports false until some activity resolves the downloads
 * view.
 */
package co.veldatec.qshare

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import co.veldatec.qshare.engine.HttpResponse
import co.veldatec.qshare.engine.MiniHttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Open, unzip and subtitle what arrived. */
@RunWith(RobolectricTestRunner::class)
class ReceivedFilesTest {
    @Test
    fun receivedFiles() {
        val js = Js()
        val photo = js.receive("photo.jpg", byteArrayOf(1, 2, 3), "image/jpeg")
        js.call("openTransfer", photo.id)
        val view = shadowOf(js.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file is handed over by a content URI rather than a file path, and the transfer's
        // mime type is the intent's type.
        assertEquals("content", view.data!!.scheme)
        assertEquals("image/jpeg", view.type)
        assertEquals("That transfer is gone.", js.rejection("openTransfer", "nope"))
        // With nothing resolving ACTION_VIEW_DOWNLOADS, showFolder resolves false. Once a default
        // resolver is added, it resolves true and starts that intent.
        assertEquals(false, js.call("showFolder"))
        shadowOf(js.app.packageManager).addResolveInfoForIntent(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), ResolveInfo().apply { isDefault = true; activityInfo = ActivityInfo().apply { packageName = "files"; name = "Files" } })
        assertEquals(true, js.call("showFolder"))
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(js.app).nextStartedActivity.action)

        val zipped = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                for (name in listOf("a.txt", "docs/b.txt", "../evil.txt")) {
                    zip.putNextEntry(ZipEntry(name)); zip.write(name.toByteArray()); zip.closeEntry()
                }
            }
        }.toByteArray()
        val zip = js.receive("pack.zip", zipped)
        val first = File(js.call("unzipTransfer", zip.id) as String)
        val second = File(js.call("unzipTransfer", zip.id) as String)
        // Unzipping twice keeps both results: the second folder gets " (1)" added instead of
        // overwriting the first.
        assertEquals(listOf("pack", "pack (1)"), listOf(first.name, second.name))
        assertEquals("docs/b.txt", File(second, "docs/b.txt").readText())
        assertFalse(File(first.parentFile, "evil.txt").exists())

        val movie = js.receive("Film.2024.mkv", ByteArray(1000))
        val server = MiniHttpServer { HttpResponse(200, body = "1\n00:00:01,000 --> 00:00:02,000\nHello\n".byteInputStream(), length = 39) }
        val port = server.start()
        val saved = try { js.call("saveSubtitle", movie.id, "http://127.0.0.1:$port/sub", "en", "srt") } finally { server.stop() }
        // The subtitle is named after the movie minus its extension, followed by the language and
        // the format.
        assertEquals("Film.2024.en.srt", saved)
        assertTrue((js.call("readSubtitle", movie.id, saved) as String).contains("Hello"))
        assertEquals("Film.2024.fr.srt", js.call("saveTranslation", movie.id, saved, "fr", "Bonjour"))
        // A subtitle name that reaches outside the movie's folder is rejected.
        assertTrue(js.rejection("readSubtitle", movie.id, "../photo.jpg") != null)
        val info = JSONObject(js.call("movieInfo", movie.id) as String)
        assertEquals("Film.2024.mkv", info.getString("name"))
        assertEquals(1000, info.getLong("size"))
        // movieInfo lists both saved subtitles, including the translation.
        assertEquals("""["Film.2024.en.srt","Film.2024.fr.srt"]""", info.getJSONArray("subtitles").toString())
    }
}

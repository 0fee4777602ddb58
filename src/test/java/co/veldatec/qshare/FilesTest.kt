package co.veldatec.qshare

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.net.wifi.WifiNetworkSuggestion
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.buildTreeDocumentUri
import android.provider.Settings
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Pick a folder and join a shared Wi-Fi. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /** The system's document tree: Holiday/sub/a.txt and Holiday/sub/b.txt. */
    class Docs : ContentProvider() {
        private val dirs = mapOf("root" to listOf("root/sub"), "root/sub" to listOf("root/sub/a.txt", "root/sub/b.txt"))
        private fun file(id: String) = File(RuntimeEnvironment.getApplication().cacheDir, id.substringAfterLast('/')).apply { writeText("bytes of $id") }

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val id = uri.pathSegments[3]
            val cursor = MatrixCursor(projection)
            val rows = if (uri.pathSegments.size == 5) dirs.getValue(id) else listOf(id)
            for (doc in rows) cursor.addRow(arrayOf(doc, if (doc == "root") "Holiday" else doc.substringAfterLast('/'), if (doc in dirs) Document.MIME_TYPE_DIR else "text/plain"))
            return cursor
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri.pathSegments[3]), ParcelFileDescriptor.MODE_READ_ONLY)

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun pickFolder() {
        val js = Js()
        Robolectric.setupContentProvider(Docs::class.java, "docs.test")
        val pick = js.start("pickFolder")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(js.activity).peekNextStartedActivityForResult().intent.action)
        js.answer(Intent().setData(buildTreeDocumentUri("docs.test", "root")))
        pick.await()
        val item = JSONArray(pick.value as String).getJSONObject(0)
        assertEquals("Holiday.zip", item.getString("name"))
        assertEquals("application/zip", item.getString("mime"))
        ZipFile(item.getString("uri")).use { zip ->
            assertEquals(listOf("sub/a.txt", "sub/b.txt"), zip.entries().toList().map { it.name })
            assertEquals("bytes of root/sub/b.txt", zip.getInputStream(zip.getEntry("sub/b.txt")).reader().readText())
        }
    }

    @Test
    fun joinWifi() {
        val js = Js()
        assertEquals(true, js.call("joinWifi", "HomeNet", "secret-pass", "WPA"))
        val started = shadowOf(js.activity).nextStartedActivity
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, started.action)
        val networks = started.getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, WifiNetworkSuggestion::class.java)!!
        assertTrue(networks.single().ssid!!.contains("HomeNet"))
    }
}

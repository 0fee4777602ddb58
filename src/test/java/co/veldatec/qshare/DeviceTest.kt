package co.veldatec.qshare

import android.Manifest
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The jobs that reach the phone's own screens and services: pickers, location, apps. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    /** A documents app holding photos, and the contacts app with Ann (a card) and Bob (an empty one). */
    class Phone : ContentProvider() {
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                val name = uri.lastPathSegment!!
                addRow(if (uri.authority == ContactsContract.AUTHORITY) arrayOf(name, name) else arrayOf("$name.png", name.length * 100L))
            }

        override fun getType(uri: Uri) = "image/png"

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val card = File(RuntimeEnvironment.getApplication().cacheDir, uri.lastPathSegment!!)
            card.writeText(if (uri.lastPathSegment == "Ann") "BEGIN:VCARD\nFN:Ann\nEND:VCARD\n" else "")
            return ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun items(value: Any?) = JSONArray(value as String).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun pickFiles() {
        val js = Js()
        Robolectric.setupContentProvider(Phone::class.java, "photos")
        val two = js.start("pickFiles")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(js.activity).peekNextStartedActivityForResult().intent.action)
        js.answer(Intent().apply { clipData = ClipData.newRawUri("", Uri.parse("content://photos/cat")).apply { addItem(ClipData.Item(Uri.parse("content://photos/horse"))) } })
        two.await()
        assertEquals(listOf("cat.png" to 300L, "horse.png" to 500L), items(two.value).map { it.getString("name") to it.getLong("size") })
        assertEquals("image/png", items(two.value)[0].getString("mime"))

        val one = js.start("pickFiles")
        js.answer(Intent().setData(Uri.parse("content://photos/dog")))
        one.await()
        assertEquals(listOf("dog.png"), items(one.value).map { it.getString("name") })

        val cancelled = js.start("pickFiles")
        js.answer(null, ok = false)
        cancelled.await()
        assertEquals("[]", cancelled.value)

        js.context.onHostPause()
        js.context.onHostDestroy()
        assertEquals("qShare is not on screen.", js.rejection("pickFiles"))
    }

    @Test
    fun pickContact() {
        val js = Js()
        Robolectric.setupContentProvider(Phone::class.java, ContactsContract.AUTHORITY)
        val ann = js.start("pickContact")
        js.answer(Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "Ann")))
        ann.await()
        val card = items(ann.value).single()
        assertEquals("Ann.vcf", card.getString("name"))
        assertTrue(File(card.getString("uri")).readText().contains("FN:Ann"))

        val bob = js.start("pickContact")
        js.answer(Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "Bob")))
        bob.await()
        assertEquals("That contact is empty.", bob.error)
    }

    @Test
    fun location() {
        val js = Js()
        assertEquals("Allow location for qShare to send where you are.", js.rejection("getLocation"))
        shadowOf(js.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = js.app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = js.start("getLocation")
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.37; longitude = 4.9; accuracy = 20f })
        fix.await()
        assertEquals("""{"lat":52.37,"lng":4.9,"accuracy":20}""", fix.value)
    }

    @Test
    fun shareApps() {
        val js = Js()
        val apk = File(js.app.cacheDir, "base.apk").apply { writeBytes(ByteArray(4096)) }
        val info = ApplicationInfo().apply { packageName = "com.example.maps"; sourceDir = apk.path; name = "Maps"; nonLocalizedLabel = "Maps" }
        val pm = shadowOf(js.app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = info.packageName; applicationInfo = info })
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = info.packageName; name = "Main"; applicationInfo = info } })
        val listed = items(js.call("listApps")).single { it.getString("package") == "com.example.maps" }
        assertEquals("Maps", listed.getString("label"))
        assertEquals(4096, listed.getLong("size"))
        assertTrue(File(Uri.parse(listed.getString("icon")).path!!).length() > 0)
        val item = items(js.call("appItems", JSONArray().put("com.example.maps"))).single()
        assertEquals("Maps.apk" to apk.path, item.getString("name") to item.getString("uri"))
    }
}

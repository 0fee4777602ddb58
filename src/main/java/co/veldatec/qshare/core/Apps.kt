/*
 * Finds launchable apps through a launcher-intent query and returns them to the UI as a JSON
 * array, drawing each icon once into a cached PNG. items turns selected package names into
 * ShareItem records that point at each app's base APK, named by the cleaned label plus ".apk". In
 * both methods, packages that cannot be resolved are skipped without error.
 */
package co.veldatec.qshare.core

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Lists installed apps and shares them as their APK files. */
object Apps {

    /**
     * Launchable installed apps as JSON: package, name, size, icon file URI, and
     * whether the install is split into several APKs. Icons are cached as PNG files.
     */
    fun list(context: Context): String {
        val pm = context.packageManager
        val launchables = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            0,
        ).map { it.activityInfo.packageName }.distinct()

        val iconDir = File(context.cacheDir, "icons").apply { mkdirs() }
        val out = JSONArray()
        for (pkg in launchables) {
            // A package that cannot be looked up throws here; runCatching turns that into a skip.
            val info = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull() ?: continue
            val apk = info.sourceDir?.let { File(it) } ?: continue
            if (!apk.canRead()) continue // skip APKs this app cannot read

            val iconFile = File(iconDir, "$pkg.png")
            // The cache is keyed only by package name, so an icon is drawn once and the existing
            // file is reused on later calls.
            if (!iconFile.exists()) {
                // If drawing or writing fails, the error is swallowed and the entry can still be
                // listed, with a null icon when no file was written.
                runCatching {
                    val icon = pm.getApplicationIcon(info)
                    val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
                    icon.setBounds(0, 0, 96, 96)
                    icon.draw(Canvas(bitmap))
                    iconFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    bitmap.recycle()
                }
            }

            out.put(
                JSONObject()
                    .put("package", pkg)
                    .put("label", pm.getApplicationLabel(info).toString())
                    .put("size", apk.length())
                    .put("icon", if (iconFile.exists()) "file://${iconFile.absolutePath}" else JSONObject.NULL)
                    .put("split", !info.splitSourceDirs.isNullOrEmpty()),
            )
        }
        return out.toString()
    }

    /** Turn installed packages into shareable items backed by their base APK. */
    fun items(context: Context, packages: List<String>): List<ShareItem> {
        return packages.mapNotNull { pkg ->
            val pm = context.packageManager
            val info = runCatching { pm.getApplicationInfo(pkg, 0) }.getOrNull() ?: return@mapNotNull null
            val apk = info.sourceDir?.let { File(it) } ?: return@mapNotNull null
            val label = pm.getApplicationLabel(info).toString()
            // A fresh random ID is made on each call, so the same package gets a different item ID
            // every time.
            ShareItem(
                UUID.randomUUID().toString(),
                apk.absolutePath,
                Storage.cleanName(label) + ".apk",
                apk.length(),
                "application/vnd.android.package-archive",
                "app",
            )
        }
    }
}

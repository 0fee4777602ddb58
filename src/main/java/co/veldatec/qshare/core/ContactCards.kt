/*
 * Reads a contact's lookup key and display name, then copies the provider's vCard for that key
 * into a new folder under the staging directory. The returned ShareItem uses the folder name as
 * its id. A missing row, a stream that cannot be opened, or an empty file each raise an
 * IOException with a user-facing message.
 */
package co.veldatec.qshare.core

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import java.io.File
import java.io.IOException
import java.util.UUID

/** Shares a contact as a standard .vcf vCard. */
object ContactCards {

    /** Stage a picked contact as a vCard file in the staging directory. */
    fun stage(context: Context, contact: Uri): ShareItem {
        var lookup: String? = null
        var name: String? = null
        context.contentResolver
            .query(contact, arrayOf(ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) {
                lookup = it.getString(0)
                name = it.getString(1)
            } }
        val key = lookup ?: throw IOException("That contact could not be read.")

        val id = UUID.randomUUID().toString()
        val dir = File(Sources.stagingDir(context), id).apply { mkdirs() }
        // A missing or blank name falls back to "Contact", giving "Contact.vcf".
        val filename = Storage.cleanName(name?.takeIf { it.isNotBlank() } ?: "Contact") + ".vcf"
        val dest = File(dir, filename)
        val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, key)
        context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { fd ->
            fd.createInputStream().use { input -> dest.outputStream().use { input.copyTo(it) } }
        } ?: throw IOException("That contact could not be read.")
        if (dest.length() == 0L) throw IOException("That contact is empty.")
        return ShareItem(id, dest.absolutePath, filename, dest.length(), "text/x-vcard", "contact")
    }
}

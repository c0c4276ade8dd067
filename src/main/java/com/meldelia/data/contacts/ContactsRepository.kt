package com.meldelia.data.contacts

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

/**
 * Reads the device's contacts through ContactsContract and builds the system editor's intent.
 */
class ContactsRepository(context: Context) {
    private val applicationContext = context.applicationContext

    data class PhoneContact(
        val id: Long,
        val name: String,
        val phoneNumber: String,
    )

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Phone entries whose name or number contains the query, sorted by name. A blank query lists
     * them all. The query reaches the provider only as a selection argument.
     */
    fun listPhoneContacts(query: String): List<PhoneContact> {
        if (!hasPermission()) return emptyList()
        val trimmed = query.trim()
        val selection = if (trimmed.isEmpty()) {
            null
        } else {
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ? OR " +
                "${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ?"
        }
        val selectionArgs = if (trimmed.isEmpty()) null else arrayOf("%$trimmed%", "%$trimmed%")
        val contacts = mutableListOf<PhoneContact>()
        applicationContext.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            selection,
            selectionArgs,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE ASC",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val number = cursor.getString(2).orEmpty()
                // An entry without a number can't be called, so it is left out.
                if (number.isBlank()) continue
                contacts += PhoneContact(
                    id = cursor.getLong(0),
                    name = cursor.getString(1)?.takeIf { it.isNotBlank() } ?: number,
                    phoneNumber = number,
                )
            }
        }
        return contacts
    }

    /**
     * Opens the system contact editor with the number filled in.
     */
    fun buildCreateContactIntent(initialPhoneNumber: String): Intent =
        Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI).apply {
            putExtra(ContactsContract.Intents.Insert.PHONE, initialPhoneNumber)
        }
}

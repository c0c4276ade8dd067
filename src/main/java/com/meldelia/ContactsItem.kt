/*
 * Adds one lazy-list row for the contacts permission, showing its grant state and offering an
 * Allow action.
 */
package com.meldelia

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Contacts

internal fun LazyListScope.ContactsItem(
    contactsPermissionGranted: Boolean,
    onRequestContactsPermission: () -> Unit
) {
    item {
        // This row does not request the permission itself, so onRequestContactsPermission must
        // start the request and the caller must pass the refreshed flag.
        SettingRow(
            icon = Icons.Rounded.Contacts,
            title = "Contacts",
            description = "Used to recognize saved callers and hand off to the native Contacts app.",
            granted = contactsPermissionGranted,
            actionLabel = "Allow",
            onAction = onRequestContactsPermission
        )
    }
}

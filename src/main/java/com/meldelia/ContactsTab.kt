/*
 * Shows either a permission prompt or, once the caller reports the permission granted, a search
 * field, a link to the system Contacts app, a loading or empty notice and the contact rows. The
 * composable holds no state of its own: the query, the list and the loading flag all come from the
 * caller, and every edit or tap goes back out through a callback. Each row offers two actions, one
 * handing only the phone number to the keypad and one handing the whole contact to the call
 * callback.
 */
package com.meldelia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Dialpad
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldelia.data.contacts.ContactsRepository

/**
 * The device's contacts, searchable, once READ_CONTACTS is granted; before that, the prompt that
 * asks for it.
 */
@Composable
internal fun ContactsTab(
    isContactsPermissionGranted: Boolean,
    onRequestContactsPermission: () -> Unit,
    contactQuery: String,
    onContactQueryChange: (String) -> Unit,
    contacts: List<ContactsRepository.PhoneContact>,
    contactsLoading: Boolean,
    onCallContact: (ContactsRepository.PhoneContact) -> Unit,
    onUseKeypad: (String) -> Unit,
    onOpenInContacts: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Without the permission, only the explanation and the request button are drawn.
        if (!isContactsPermissionGranted) {
            Text("CallGuard needs access to your contacts to list them here.")
            Button(onClick = onRequestContactsPermission) {
                Text("Allow contacts")
            }
            // return@Column leaves only the Column's content lambda, so the search field, link and
            // list are skipped while the Column itself still lays out the prompt.
            return@Column
        }
        OutlinedTextField(
            value = contactQuery,
            onValueChange = onContactQueryChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Search contacts") },
        )
        TextButton(onClick = onOpenInContacts) {
            Text("Open Contacts app")
        }
        when {
            // Loading is checked first, so an empty list under load shows the spinner rather than
            // the notice; the list below still renders whatever contacts are present while
            // loading.
            contactsLoading -> CircularProgressIndicator()
            contacts.isEmpty() -> Text("No contacts found.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn {
            // Rows are keyed by contact id, which must be unique within the list because
            // LazyColumn rejects duplicate keys; the key lets a row keep its identity when a new
            // query reorders the results.
            items(contacts, key = { it.id }) { contact ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
                        Text(contact.name, style = MaterialTheme.typography.titleSmall)
                        Text(contact.phoneNumber, style = MaterialTheme.typography.bodySmall)
                    }
                    // The keypad action passes only the number, while the call action below passes
                    // the whole contact.
                    IconButton(onClick = { onUseKeypad(contact.phoneNumber) }) {
                        Icon(Icons.Rounded.Dialpad, contentDescription = "Keypad ${contact.name}")
                    }
                    IconButton(onClick = { onCallContact(contact) }) {
                        Icon(Icons.Rounded.Call, contentDescription = "Call ${contact.name}")
                    }
                }
                LookListDivider()
            }
        }
    }
}

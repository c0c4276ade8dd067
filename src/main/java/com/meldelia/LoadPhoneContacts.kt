/*
 * Fills the contacts state with phone contacts that match the current query, or clears it when
 * contacts permission is not granted.
 */
package com.meldelia

import androidx.compose.runtime.MutableState
import com.meldelia.data.contacts.ContactsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPhoneContacts(
    app: CallGuardApplication,
    contactsPermissionGranted: MutableState<Boolean>,
    contacts: MutableState<List<ContactsRepository.PhoneContact>>,
    contactsLoading: MutableState<Boolean>,
    contactQuery: MutableState<String>,
) {
    // Without permission the list is emptied and the loading flag is left as it was.
    if (!contactsPermissionGranted.value) {
        contacts.value = emptyList()
        return
    }
    contactsLoading.value = true
    contacts.value =
        withContext(Dispatchers.IO) {
            // The repository lookup runs on the IO dispatcher, and the query value is read there
            // at call time.
            app.container.contactsRepository.listPhoneContacts(contactQuery.value)
        }
    contactsLoading.value = false
}

/*
 * Opens the system contact editor prefilled with the number currently on the keypad, as a
 * no-argument callback for the screen.
 */
package com.meldelia

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.meldelia.data.contacts.ContactsRepository

internal class AddContactAction(
private val focusManager: FocusManager,
private val keyboardController: SoftwareKeyboardController?,
private val createContactLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
private val activity: DialerActivity,
private val isLaunchingContactEditor: MutableState<Boolean>,
private val dialedNumber: MutableState<String>
) : () -> Unit {
override fun invoke() {
                    // The flag guards against double taps. Once it is set, every later call
                    // returns at once until other code sets it back to false. Focus is cleared and
                    // the keyboard hidden before the editor is launched.
                    if (isLaunchingContactEditor.value) return
                    isLaunchingContactEditor.value = true
                    focusManager.clearFocus(force = true)
                    keyboardController?.hide()
                    createContactLauncher.launch(
                        ContactsRepository(activity).buildCreateContactIntent(initialPhoneNumber = dialedNumber.value)
                    )
                }
}

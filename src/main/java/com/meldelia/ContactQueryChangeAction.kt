/*
 * Writes each new contact search text into the shared query state, replacing the old text whole.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class ContactQueryChangeAction(
private val contactQuery: MutableState<String>
) : (String) -> Unit {
override fun invoke(query: String) {
                            contactQuery.value = query
                        }
}

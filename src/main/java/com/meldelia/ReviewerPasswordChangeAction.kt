/*
 * Text-field callback that writes each edit of the reviewer password into the shared Compose
 * state.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class ReviewerPasswordChangeAction(
private val reviewerPassword: MutableState<String>
) : (String) -> Unit {
override fun invoke(password: String) {
                                    reviewerPassword.value = password
                                }
}

/*
 * Text-field callback that writes each edit of the reviewer username into the shared Compose
 * state.
 */
package com.meldelia

import androidx.compose.runtime.MutableState

internal class ReviewerUsernameChangeAction(
private val reviewerUsername: MutableState<String>
) : (String) -> Unit {
override fun invoke(username: String) {
                                    reviewerUsername.value = username
                                }
}

/*
 * Starts Google sign-in by launching the client's sign-in intent through the caller's
 * activity-result launcher.
 */
package com.meldelia

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.google.android.gms.auth.api.signin.GoogleSignInClient

internal class StartGoogleSignInAction(
private val googleSignInLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
private val googleSignInClient: GoogleSignInClient,
private val isAccountSyncInProgress: MutableState<Boolean>
) : () -> Unit {
override fun invoke() {
                        // Raised before launching, so the UI shows a sync in progress. Nothing
                        // here lowers it again.
                        isAccountSyncInProgress.value = true
                        googleSignInLauncher.launch(googleSignInClient.signInIntent)
                    }
}

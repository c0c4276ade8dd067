// Stand-in for Google sign-in (play-services-auth is not served here): only the calls the app
// makes. It never yields an account, so the app's own failure path runs.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(context.packageName, options)

    /**
     * No sign-in activity exists here, so every result is a failure with a developer-error code.
     */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> =
        Task.failed(ApiException(DEVELOPER_ERROR, "Google sign-in isn't available in this build."))

    private const val DEVELOPER_ERROR = 10
}

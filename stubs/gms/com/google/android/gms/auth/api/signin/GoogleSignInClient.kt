// Stand-in for Google sign-in (play-services-auth is not served here): only the calls the app makes.
package com.google.android.gms.auth.api.signin

import android.content.Intent

class GoogleSignInClient internal constructor(
    private val packageName: String,
    private val options: GoogleSignInOptions,
) {
    /**
     * An intent that no activity here answers; the launcher's result then carries no account.
     */
    val signInIntent: Intent
        get() = Intent(ACTION_SIGN_IN)
            .setPackage(packageName)
            .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId)

    private companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
        const val EXTRA_SERVER_CLIENT_ID = "serverClientId"
    }
}

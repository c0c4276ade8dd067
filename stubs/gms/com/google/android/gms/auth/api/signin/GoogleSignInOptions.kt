// Stand-in for Google sign-in (play-services-auth is not served here): only the calls the app makes.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(val serverClientId: String?) {
    class Builder {
        private var serverClientId: String? = null

        fun requestIdToken(serverClientId: String): Builder = apply { this.serverClientId = serverClientId }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(serverClientId)
    }
}

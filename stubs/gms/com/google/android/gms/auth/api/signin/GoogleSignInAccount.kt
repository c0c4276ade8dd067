// Stand-in for Google sign-in (play-services-auth is not served here): only the calls the app makes.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount(val idToken: String?)

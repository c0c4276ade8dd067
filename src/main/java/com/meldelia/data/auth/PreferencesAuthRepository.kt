/*
 * Stores the signed-in session and user profile in private SharedPreferences and reads them back
 * through the auth interface. saveSession writes every field, updateUser rewrites only the profile
 * fields, and signOut clears the whole store. A session counts as signed in only when both the
 * token and the user id are non-blank. The signed_in flag is written on save but read only by the
 * startup cleanup.
 */
package com.meldelia.data.auth

import android.content.Context
import android.content.SharedPreferences

class PreferencesAuthRepository(context: Context) : AuthRepository {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // A signed-in flag without a session token is stale state; clear it.
        val sessionMissing = prefs.getString(KEY_SESSION_TOKEN, null).isNullOrBlank()
        // For example, a stored flag of true with a blank token calls signOut, which clears every
        // key and not just the flag.
        if (sessionMissing && prefs.getBoolean(KEY_SIGNED_IN, false)) {
            signOut()
        }
    }

    /**
     * Both values must be present; if either is blank, every getter below returns null.
     */
    override val isSignedIn: Boolean
        get() = prefs.getString(KEY_SESSION_TOKEN, null).isNullOrBlank().not() && prefs.getString(KEY_USER_ID, null).isNullOrBlank().not()

    override val currentUserId: String?
        get() = if (isSignedIn) prefs.getString(KEY_USER_ID, null) else null

    override val sessionToken: String?
        get() = if (isSignedIn) prefs.getString(KEY_SESSION_TOKEN, null) else null

    override val currentUser: CallGuardUser? get() {
        if (!isSignedIn) return null
        // A missing email or display name becomes an empty string, and a missing account status
        // falls back to "active".
        return CallGuardUser(
            userId = prefs.getString(KEY_USER_ID, null).orEmpty(),
            email = prefs.getString(KEY_EMAIL, null).orEmpty(),
            displayName = prefs.getString(KEY_DISPLAY_NAME, null).orEmpty(),
            photoUrl = prefs.getString(KEY_PHOTO_URL, null),
            accountStatus = prefs.getString(KEY_ACCOUNT_STATUS, ACCOUNT_STATUS_ACTIVE) ?: ACCOUNT_STATUS_ACTIVE,
            isAdmin = prefs.getBoolean(KEY_IS_ADMIN, false),
        )
    }

    override fun saveSession(session: CallGuardSession) {
        // apply updates the in-memory values at once and writes to disk later, so the getters see
        // the new session right away; a null photoUrl removes that key.
        prefs.edit()
            .putBoolean(KEY_SIGNED_IN, true)
            .putString(KEY_SESSION_TOKEN, session.sessionToken)
            .putString(KEY_EXPIRES_AT, session.expiresAt)
            .putString(KEY_USER_ID, session.user.userId)
            .putString(KEY_EMAIL, session.user.email)
            .putString(KEY_DISPLAY_NAME, session.user.displayName)
            .putString(KEY_PHOTO_URL, session.user.photoUrl)
            .putString(KEY_ACCOUNT_STATUS, session.user.accountStatus)
            .putBoolean(KEY_IS_ADMIN, session.user.isAdmin)
            .apply()
    }

    override fun updateUser(user: CallGuardUser) {
        // Ignored while signed out; the token and expiry keep the values from the last save.
        if (!isSignedIn) return
        prefs.edit()
            .putString(KEY_USER_ID, user.userId)
            .putString(KEY_EMAIL, user.email)
            .putString(KEY_DISPLAY_NAME, user.displayName)
            .putString(KEY_PHOTO_URL, user.photoUrl)
            .putString(KEY_ACCOUNT_STATUS, user.accountStatus)
            .putBoolean(KEY_IS_ADMIN, user.isAdmin)
            .apply()
    }

    override fun signOut() {
        // Removes every key in this preferences file, including expires_at, which no getter here
        // reads.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "auth_state"

        const val KEY_SIGNED_IN = "signed_in"

        const val KEY_SESSION_TOKEN = "session_token"

        const val KEY_EXPIRES_AT = "expires_at"

        const val KEY_USER_ID = "user_id"

        const val KEY_EMAIL = "email"

        const val KEY_DISPLAY_NAME = "display_name"

        const val KEY_PHOTO_URL = "photo_url"

        const val KEY_ACCOUNT_STATUS = "account_status"

        const val KEY_IS_ADMIN = "is_admin"

        const val ACCOUNT_STATUS_ACTIVE = "active"
    }
}

/*
 * Defines the contract for holding the signed-in user and session token, and for saving, updating
 * or clearing them.
 */
package com.meldelia.data.auth

interface AuthRepository {
    val currentUser: CallGuardUser?
    val currentUserId: String?
    val sessionToken: String?
    val isSignedIn: Boolean

    fun saveSession(session: CallGuardSession)
    fun updateUser(user: CallGuardUser)
    fun signOut()
}

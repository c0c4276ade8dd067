package com.meldelia.data.credits

import android.content.Context
import android.content.SharedPreferences

/**
 * Caches the account's credit balance in private preferences, so the last known count shows at
 * start before the account is refreshed.
 */
class PreferencesCreditRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getCredits(): Int = prefs.getInt(KEY_CREDITS, 0)

    fun setCredits(credits: Int) {
        prefs.edit().putInt(KEY_CREDITS, credits).apply()
    }

    private companion object {
        const val PREFS_NAME = "credit_state"
        const val KEY_CREDITS = "credits"
    }
}

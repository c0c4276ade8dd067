/*
 * Persists user settings in a private SharedPreferences file, where each property reads its key
 * with a fixed default on every access and writes with apply(), so changes are queued
 * asynchronously and no success or failure is returned. Because nothing is cached in the object,
 * separate instances built from any Context see the same stored values. The backend base URL
 * passes through normalizeBackendBaseUrl on both write and read, and a read also stores the
 * normalized form back when it differs. A string set of handoff ids records which callback
 * candidates were already notified, and marking or clearing reads, copies, changes and rewrites
 * that set.
 */
package com.meldelia.data.prefs

import android.content.Context
import android.content.SharedPreferences
import com.meldelia.data.character.CallGuardAiCharacters

class AppPreferences(context: Context) {
    /**
     * Single backing store for every property and method below; all keys come from the companion
     * object.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var autoSilenceLikelySpam: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SILENCE, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_SILENCE, value).apply()

    var aiAssistEnabled: Boolean
        get() = prefs.getBoolean(KEY_AI_ASSIST, false)
        set(value) = prefs.edit().putBoolean(KEY_AI_ASSIST, value).apply()

    /**
     * The elvis fallback only turns the platform-typed result into a non-null String; the usual
     * default comes from CallGuardAiCharacters.defaultId().
     */
    var selectedAiCharacterId: String
        get() = prefs.getString(KEY_SELECTED_AI_CHARACTER_ID, CallGuardAiCharacters.defaultId()) ?: CallGuardAiCharacters.defaultId()
        set(value) = prefs.edit().putString(KEY_SELECTED_AI_CHARACTER_ID, value).apply()

    var selectedUiLookId: String
        get() = prefs.getString(KEY_SELECTED_UI_LOOK_ID, DEFAULT_UI_LOOK_ID) ?: DEFAULT_UI_LOOK_ID
        set(value) = prefs.edit().putString(KEY_SELECTED_UI_LOOK_ID, value).apply()

    var incomingCallBackgroundPrompt: String
        get() = prefs.getString(KEY_INCOMING_CALL_BACKGROUND_PROMPT, "") ?: ""
        set(value) = prefs.edit().putString(KEY_INCOMING_CALL_BACKGROUND_PROMPT, value).apply()

    var incomingCallBackgroundUpdatedAt: String
        get() = prefs.getString(KEY_INCOMING_CALL_BACKGROUND_UPDATED_AT, "") ?: ""
        set(value) = prefs.edit().putString(KEY_INCOMING_CALL_BACKGROUND_UPDATED_AT, value).apply()

    var incomingCallBackgroundImagePath: String
        get() = prefs.getString(KEY_INCOMING_CALL_BACKGROUND_IMAGE_PATH, "") ?: ""
        set(value) = prefs.edit().putString(KEY_INCOMING_CALL_BACKGROUND_IMAGE_PATH, value).apply()

    var incomingCallBackgroundGenerationInProgress: Boolean
        get() = prefs.getBoolean(KEY_INCOMING_CALL_BACKGROUND_GENERATION_IN_PROGRESS, false)
        set(value) = prefs.edit().putBoolean(KEY_INCOMING_CALL_BACKGROUND_GENERATION_IN_PROGRESS, value).apply()

    var backendBaseUrl: String
        get() {
            // If nothing is stored yet, raw is the default constant, which normalizes to itself.
            val raw = prefs.getString(KEY_BACKEND_BASE_URL, DEFAULT_BACKEND_BASE_URL)
            val normalized = normalizeBackendBaseUrl(raw)
            if (prefs.getString(KEY_BACKEND_BASE_URL, null) != normalized) {
                prefs.edit().putString(KEY_BACKEND_BASE_URL, normalized).apply()
            }
            return normalized
        }
        set(value) = prefs.edit().putString(KEY_BACKEND_BASE_URL, normalizeBackendBaseUrl(value)).apply()

    var aiVoicemailCarrierId: String
        get() = prefs.getString(KEY_AI_VOICEMAIL_CARRIER_ID, "") ?: ""
        set(value) = prefs.edit().putString(KEY_AI_VOICEMAIL_CARRIER_ID, value).apply()

    var aiVoicemailCarrierVerified: Boolean
        get() = prefs.getBoolean(KEY_AI_VOICEMAIL_CARRIER_VERIFIED, false)
        set(value) = prefs.edit().putBoolean(KEY_AI_VOICEMAIL_CARRIER_VERIFIED, value).apply()

    var lastViewedRecentsTimestamp: Long
        get() = prefs.getLong(KEY_LAST_VIEWED_RECENTS_TIMESTAMP, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_VIEWED_RECENTS_TIMESTAMP, value).apply()

    /**
     * A missing set behaves as empty, so an unknown id yields false.
     */
    fun wasCallbackCandidateNotified(handoffId: String): Boolean =
        prefs.getStringSet(KEY_NOTIFIED_CALLBACK_HANDOFF_IDS, emptySet())?.contains(handoffId) == true

    fun markCallbackCandidateNotified(handoffId: String) {
        // The set returned by getStringSet must not be modified in place, so a mutable copy is
        // built before adding.
        val ids =
            prefs.getStringSet(KEY_NOTIFIED_CALLBACK_HANDOFF_IDS, emptySet())?.toMutableSet()
                ?: mutableSetOf()
        // Adding an id that is already present leaves the set unchanged, yet the set is still
        // written back.
        ids.add(handoffId)
        prefs.edit().putStringSet(KEY_NOTIFIED_CALLBACK_HANDOFF_IDS, ids).apply()
    }

    fun clearCallbackCandidateNotified(handoffId: String) {
        val ids =
            prefs.getStringSet(KEY_NOTIFIED_CALLBACK_HANDOFF_IDS, emptySet())?.toMutableSet()
                ?: mutableSetOf()
        // The write is skipped when the id was not in the set, so clearing an unknown id changes
        // nothing.
        if (ids.remove(handoffId)) {
            prefs.edit().putStringSet(KEY_NOTIFIED_CALLBACK_HANDOFF_IDS, ids).apply()
        }
    }

    // Blank or legacy alternate URLs fall back to the default backend.
    private fun normalizeBackendBaseUrl(value: String?): String {
        val trimmed = value?.trim().orEmpty().trimEnd('/')
        if (trimmed.isBlank()) return DEFAULT_BACKEND_BASE_URL
        // The comparison ignores case and runs after trimming, so the alternate constant in any
        // letter case or with trailing slashes also maps to the default.
        if (trimmed.equals(ALTERNATE_BACKEND_BASE_URL, ignoreCase = true)) return DEFAULT_BACKEND_BASE_URL
        return trimmed
    }

    private companion object {
        const val PREFS_NAME = "app_prefs"
        const val KEY_AUTO_SILENCE = "auto_silence_likely_spam"
        const val KEY_AI_ASSIST = "ai_assist_enabled"
        const val KEY_SELECTED_AI_CHARACTER_ID = "selected_ai_character_id"
        const val KEY_SELECTED_UI_LOOK_ID = "selected_ui_look_id"
        const val KEY_INCOMING_CALL_BACKGROUND_PROMPT =
            "incoming_call_background_prompt"
        const val KEY_INCOMING_CALL_BACKGROUND_UPDATED_AT =
            "incoming_call_background_updated_at"
        const val KEY_INCOMING_CALL_BACKGROUND_IMAGE_PATH =
            "incoming_call_background_image_path"
        const val KEY_INCOMING_CALL_BACKGROUND_GENERATION_IN_PROGRESS =
            "incoming_call_background_generation_in_progress"
        const val KEY_BACKEND_BASE_URL = "backend_base_url"
        const val KEY_AI_VOICEMAIL_CARRIER_ID = "ai_voicemail_carrier_id"
        const val KEY_AI_VOICEMAIL_CARRIER_VERIFIED = "ai_voicemail_carrier_verified"
        const val KEY_LAST_VIEWED_RECENTS_TIMESTAMP = "last_viewed_recents_timestamp"
        const val KEY_NOTIFIED_CALLBACK_HANDOFF_IDS = "notified_callback_handoff_ids"
        const val DEFAULT_BACKEND_BASE_URL = "https://default-backend.example"
        const val ALTERNATE_BACKEND_BASE_URL = "https://alternate-backend.example"
        /**
         * Default for selectedUiLookId when its key is absent.
         */
        const val DEFAULT_UI_LOOK_ID = "translucent"
    }
}

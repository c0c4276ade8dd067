package com.meldelia.data.screening

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The app's own call history, kept as a JSON file in private storage, newest first. events is a
 * flow so the Recents screen follows every write.
 */
class CallEventStore(context: Context) {
    private val file = File(context.applicationContext.filesDir, FILE_NAME)
    private val lock = Any()
    private val mutableEvents = MutableStateFlow(load())

    val events: StateFlow<List<CallEvent>> = mutableEvents.asStateFlow()

    /**
     * Adds the event, or merges it into the one already stored for the same call: the later writer
     * knows the outcome (answered or missed, duration), the earlier one may know the screening
     * result, and neither is lost.
     */
    fun record(event: CallEvent) {
        synchronized(lock) {
            val current = mutableEvents.value
            val existing = current.firstOrNull { it.id == event.id }
            val merged = existing?.copy(
                direction = event.direction,
                durationSeconds = maxOf(existing.durationSeconds, event.durationSeconds),
                contactName = existing.contactName ?: event.contactName,
                spamLabel = existing.spamLabel ?: event.spamLabel,
                silenced = existing.silenced || event.silenced,
            ) ?: event
            val updated = (current.filterNot { it.id == event.id } + merged)
                .sortedByDescending { it.timestampMillis }
                .take(MAX_EVENTS)
            save(updated)
            mutableEvents.value = updated
        }
    }

    private fun load(): List<CallEvent> {
        if (!file.exists()) return emptyList()
        return try {
            val array = JSONArray(file.readText())
            (0 until array.length()).map { index ->
                val json = array.getJSONObject(index)
                CallEvent(
                    id = json.getString("id"),
                    phoneNumber = json.getString("phoneNumber"),
                    contactName = json.optString("contactName").ifBlank { null },
                    direction = CallDirection.valueOf(json.getString("direction")),
                    timestampMillis = json.getLong("timestampMillis"),
                    durationSeconds = json.optLong("durationSeconds", 0),
                    spamLabel = json.optString("spamLabel").ifBlank { null },
                    silenced = json.optBoolean("silenced", false),
                )
            }.sortedByDescending { it.timestampMillis }
        } catch (error: Exception) {
            // A damaged file must not stop the dialer from starting; the history starts empty.
            Log.w(TAG, "Unable to read call history", error)
            emptyList()
        }
    }

    private fun save(events: List<CallEvent>) {
        val array = JSONArray()
        events.forEach { event ->
            array.put(
                JSONObject()
                    .put("id", event.id)
                    .put("phoneNumber", event.phoneNumber)
                    .put("contactName", event.contactName ?: "")
                    .put("direction", event.direction.name)
                    .put("timestampMillis", event.timestampMillis)
                    .put("durationSeconds", event.durationSeconds)
                    .put("spamLabel", event.spamLabel ?: "")
                    .put("silenced", event.silenced),
            )
        }
        // Written to a temporary file first, so a crash mid-write leaves the old history intact.
        val temporary = File(file.parentFile, "$FILE_NAME.tmp")
        temporary.writeText(array.toString())
        temporary.renameTo(file)
    }

    private companion object {
        const val TAG = "CallEventStore"
        const val FILE_NAME = "call_events.json"
        const val MAX_EVENTS = 500
    }
}

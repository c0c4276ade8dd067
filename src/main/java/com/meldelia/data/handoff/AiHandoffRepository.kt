/*
 * Client for the backend's AI handoff endpoints. Each public method builds a URL from the base URL
 * in preferences, opens an HttpURLConnection, adds the session bearer token when there is one,
 * writes a JSON body for POST and PATCH, then reads the status. A non-2xx status becomes an
 * exception whose message comes from the error body, and a 2xx body is mapped into a result record
 * with defaults for missing fields. The class keeps no mutable state: it reads the base URL and
 * token again on every call, so a change to either applies to the next request. All I/O blocks the
 * calling thread, and only the two list fetches retry on DNS failure.
 */
package com.meldelia.data.handoff

import android.util.Log
import com.meldelia.data.auth.AuthRepository
import com.meldelia.data.auth.CallGuardApiException
import com.meldelia.data.prefs.AppPreferences
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/**
 * Holds only its two dependencies, so an instance can be shared between callers without any
 * coordination.
 */
class AiHandoffRepository(
    private val appPreferences: AppPreferences,
    private val authRepository: AuthRepository
) {
    /**
     * Creates a handoff with a POST to /v1/ai-handoffs and returns the server's view of it. The
     * metering session id in the result is read from the nested "billing" object, and
     * reportUsageEvent needs it later.
     */
    fun requestHandoff(request: AiHandoffRequest): AiHandoffResponse {
        // Trimming trailing slashes stops the path from doubling them: a base of "x/" becomes
        // "x/v1/ai-handoffs".
        val endpoint = "${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs"
        Log.i(TAG, "requestHandoff -> $endpoint phone=${request.phoneNumber}")
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Both limits are in milliseconds, and each applies on its own. A timeout surfaces as
            // an exception from the stream write or from responseCode.
            connectTimeout = 8000
            readTimeout = 8000
            // Without doOutput the outputStream call below would throw, because the connection
            // would not accept a request body.
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            // Headers must be set here, before the body is written, because HttpURLConnection
            // rejects request properties once the connection is open.
            applyAuthorizationHeader(this)
        }

        val payload = JSONObject().apply {
            // userId and aiCharacterId are left out entirely when null or blank, rather than sent
            // as empty strings.
            request.userId?.takeIf { it.isNotBlank() }?.let { put("userId", it) }
            put("phoneNumber", request.phoneNumber)
            put("contactName", request.contactName)
            put("spamLabel", request.spamLabel)
            put("spamScore", request.spamScore)
            put("suggestedDecision", request.suggestedDecision)
            request.aiCharacterId?.takeIf { it.isNotBlank() }?.let { put("aiCharacterId", it) }
            put("handoffMode", request.handoffMode)
            put("billingMode", request.billingMode)
            put("aiStartCreditCost", request.aiStartCreditCost)
            put("aiCreditsPerMinute", request.aiCreditsPerMinute)
            put("chargeOnlyWhenAiModeEnabled", request.chargeOnlyWhenAiModeEnabled)
        }

        // Writing the body opens the connection, and use closes the stream so the request is
        // complete before the status is read.
        connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

        // responseCode blocks until the response headers arrive. For a non-2xx status, reading
        // inputStream would throw, which is why readBody is told to choose the stream by status.
        val status = connection.responseCode
        // A 2xx status reads inputStream, and any other status reads errorStream.
        val body = readBody(connection, status in 200..299)
        // The body is parsed before the status check so that error responses can supply a message.
        // On 2xx, a body that is not JSON throws JSONException here.
        val json = parseBody(body, status)

        if (status !in 200..299) {
            // The message comes from "message", then "error", then a generic text. Example: a 402
            // with {"error":"no credits"} throws "no credits".
            val message = json.optString("message").ifBlank { json.optString("error") }.ifBlank {
                "AI handoff request failed with HTTP $status"
            }
            Log.e(TAG, "requestHandoff failed http=$status message=$message")
            throw IllegalStateException(message)
        }

        Log.i(TAG, "requestHandoff success http=$status handoffId=${json.optString("handoffId")}")

        // Missing fields get defaults: handoffId "unknown-handoff", status "queued", and
        // remainingCredits 0. A zero balance therefore looks the same as an absent field.
        return AiHandoffResponse(
            handoffId = json.optString("handoffId").ifBlank { "unknown-handoff" },
            status = json.optString("status").ifBlank { "queued" },
            statusDetail = takeOptionalString(json, "statusDetail"),
            message = json.optString("message").ifBlank { "AI handoff created." },
            remainingCredits = json.optInt("remainingCredits", 0),
            meteringSessionId = json.optJSONObject("billing")?.let { takeOptionalString(it, "meteringSessionId") },
            telephonyTargetNumber = takeOptionalString(json, "telephonyTargetNumber"),
            provider = takeOptionalString(json, "provider"),
            aiCharacterId = takeOptionalString(json, "aiCharacterId"),
            aiCharacterName = takeOptionalString(json, "aiCharacterName"),
            handoffMode = takeOptionalString(json, "handoffMode")
        )
    }

    /**
     * Posts one metering event for a handoff and returns the server's running billing totals. It
     * needs the meteringSessionId returned by requestHandoff.
     */
    fun reportUsageEvent(
        handoffId: String,
        meteringSessionId: String,
        eventType: String,
        aiModeElapsedSeconds: Int,
        reason: String? = null
    ): AiUsageBillingResponse {
        val endpoint = "${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/$handoffId/usage-events"
        Log.i(
            TAG,
            "reportUsageEvent -> $endpoint type=$eventType meteringSessionId=$meteringSessionId elapsed=$aiModeElapsedSeconds"
        )
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader(this)
        }

        val payload = JSONObject().apply {
            put("eventType", eventType)
            put("meteringSessionId", meteringSessionId)
            // A fresh UUID is made on every call, so calling twice for the same event sends two
            // different clientEventIds.
            put("clientEventId", "${eventType}_${UUID.randomUUID()}")
            // Instant.toString gives an ISO-8601 UTC timestamp ending in Z, taken from the device
            // clock.
            put("occurredAt", Instant.now().toString())
            // Negative elapsed times are clamped, so -5 is sent as 0.
            put("aiModeElapsedSeconds", aiModeElapsedSeconds.coerceAtLeast(0))
            reason?.takeIf { it.isNotBlank() }?.let { put("reason", it) }
        }

        connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

        val status = connection.responseCode
        val body = readBody(connection, status in 200..299)
        val json = parseBody(body, status)

        if (status !in 200..299) {
            val message = json.optString("message").ifBlank { json.optString("error") }.ifBlank {
                "AI usage event failed with HTTP $status"
            }
            Log.e(TAG, "reportUsageEvent failed handoffId=$handoffId http=$status message=$message")
            throw IllegalStateException(message)
        }

        // If the "billing" object is missing, an empty object is used so that every field below
        // falls back to its default.
        val billing = json.optJSONObject("billing") ?: JSONObject()
        // The elapsed time defaults to the clamped value that was sent, creditsPerMinute defaults
        // to 1, and both credit totals default to 0.
        return AiUsageBillingResponse(
            chargedCreditsTotal = billing.optInt("chargedCreditsTotal", 0),
            remainingCredits = billing.optInt("remainingCredits", 0),
            aiModeElapsedSeconds = billing.optInt("aiModeElapsedSeconds", aiModeElapsedSeconds.coerceAtLeast(0)),
            creditsPerMinute = billing.optInt("creditsPerMinute", 1)
        )
    }

    /**
     * PATCHes the handoff's status. On success nothing is read from the response; only the status
     * code matters.
     */
    fun updateHandoffStatus(
        handoffId: String,
        status: String,
        statusDetail: String? = null
    ) {
        val endpoint = "${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/$handoffId"
        Log.i(TAG, "updateHandoffStatus -> $endpoint status=$status detail=$statusDetail")
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "PATCH"
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader(this)
        }

        val payload = JSONObject().apply {
            put("status", status)
            // A null or blank statusDetail leaves the key out of the body.
            statusDetail?.takeIf { it.isNotBlank() }?.let { put("statusDetail", it) }
        }

        connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

        val responseStatus = connection.responseCode
        // The body is read only on failure, and only errorStream is read. Unlike requestHandoff,
        // the message has no "error" fallback here.
        if (responseStatus !in 200..299) {
            val body = readBody(connection, useInputStream = false)
            val json = parseBody(body, responseStatus)
            val message = json.optString("message").ifBlank { "AI handoff update failed with HTTP $responseStatus" }
            Log.e(TAG, "updateHandoffStatus failed handoffId=$handoffId http=$responseStatus message=$message")
            throw IllegalStateException(message)
        }

        // Disconnecting after a successful PATCH releases the connection, because no response body
        // is read on this path.
        connection.disconnect()
        Log.i(TAG, "updateHandoffStatus success handoffId=$handoffId http=$responseStatus status=$status")
    }

    /**
     * GETs the commands still marked pending for a handoff. Unlike the callback and summary
     * fetches, a DNS failure here is not retried.
     */
    fun fetchPendingCommands(handoffId: String): List<AiHandoffCommandRecord> {
        val endpoint = "${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/$handoffId/commands?status=pending"
        Log.d(TAG, "fetchPendingCommands -> $endpoint")
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader(this)
        }

        val status = connection.responseCode
        val body = readBody(connection, status in 200..299)
        if (status !in 200..299) {
            val json = parseBody(body, status)
            val message = json.optString("message").ifBlank { "Fetch commands failed with HTTP $status" }
            Log.e(TAG, "fetchPendingCommands failed handoffId=$handoffId http=$status message=$message")
            throw IllegalStateException(message)
        }

        // The body is parsed directly, not through parseBody, so a 2xx body that is not JSON
        // throws. A blank body becomes {} and yields an empty list.
        val json = JSONObject(body.ifBlank { "{}" })
        // A response without a "commands" array returns an empty list instead of failing.
        val arr = json.optJSONArray("commands") ?: return emptyList()
        Log.d(TAG, "fetchPendingCommands success handoffId=$handoffId http=$status count=${arr.length()}")
        val list = mutableListOf<AiHandoffCommandRecord>()
        for (i in 0 until arr.length()) {
            // getJSONObject throws if any element is not an object, which aborts the whole fetch
            // rather than skipping that entry.
            val obj = arr.getJSONObject(i)
            // String fields default to "" when absent. payload is null when it is missing or JSON
            // null; otherwise it is converted one level deep by jsonObjectToMap.
            list.add(
                AiHandoffCommandRecord(
                    commandId = obj.optString("commandId", ""),
                    handoffId = obj.optString("handoffId", ""),
                    type = obj.optString("type", ""),
                    status = obj.optString("status", ""),
                    payload = if (obj.has("payload") && !obj.isNull("payload")) jsonObjectToMap(obj.getJSONObject("payload")) else null,
                    requestedBy = takeOptionalString(obj, "requestedBy"),
                    resultDetail = takeOptionalString(obj, "resultDetail"),
                    createdAt = obj.optString("createdAt", ""),
                    updatedAt = obj.optString("updatedAt", "")
                )
            )
        }
        return list
    }

    /**
     * PATCHes one command's status. Unlike updateHandoffStatus, resultDetail is sent whenever it
     * is non-null, even when blank.
     */
    fun updateCommandStatus(
        handoffId: String,
        commandId: String,
        status: String,
        resultDetail: String? = null
    ) {
        val endpoint = "${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/$handoffId/commands/$commandId"
        Log.i(TAG, "updateCommandStatus -> handoffId=$handoffId commandId=$commandId status=$status detail=$resultDetail")
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "PATCH"
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader(this)
        }

        val payload = JSONObject().apply {
            put("status", status)
            resultDetail?.let { put("resultDetail", it) }
        }

        connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

        val responseStatus = connection.responseCode
        if (responseStatus !in 200..299) {
            val body = readBody(connection, useInputStream = false)
            val json = parseBody(body, responseStatus)
            val message = json.optString("message").ifBlank { "Update command failed with HTTP $responseStatus" }
            Log.e(TAG, "updateCommandStatus failed handoffId=$handoffId commandId=$commandId http=$responseStatus message=$message")
            throw IllegalStateException(message)
        }
        connection.disconnect()
        Log.i(TAG, "updateCommandStatus success handoffId=$handoffId commandId=$commandId status=$status")
    }

    /**
     * The whole request, including URL building, runs inside retryOnUnknownHost, so a DNS failure
     * starts it again from scratch.
     */
    fun fetchPendingCallbackCandidates(limit: Int = 10): List<CallbackCandidateRecord> {
        return retryOnUnknownHost("fetchPendingCallbackCandidates") {
            // The limit is clamped to at least 1, so a limit of 0 requests 1 candidate.
            val endpoint = "${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/callback-candidates?limit=${limit.coerceAtLeast(1)}"
            Log.d(TAG, "fetchPendingCallbackCandidates -> $endpoint")
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Accept", "application/json")
                applyAuthorizationHeader(this)
            }

            val status = connection.responseCode
            val body = readBody(connection, status in 200..299)
            if (status !in 200..299) {
                val json = parseBody(body, status)
                val message = json.optString("message").ifBlank { "Fetch callback candidates failed with HTTP $status" }
                Log.e(TAG, "fetchPendingCallbackCandidates failed http=$status message=$message")
                throw IllegalStateException(message)
            }

            val json = JSONObject(body.ifBlank { "{}" })
            // This labelled return leaves only the lambda, making the retry wrapper return an
            // empty list when there is no "candidates" array.
            val arr = json.optJSONArray("candidates") ?: return@retryOnUnknownHost emptyList()
                val list = mutableListOf<CallbackCandidateRecord>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // optString without a default gives "" for missing keys, while the
                    // takeOptionalString fields give null instead.
                    list.add(
                        CallbackCandidateRecord(
                            handoffId = obj.optString("handoffId"),
                            callbackNumber = obj.optString("callbackNumber"),
                            contactName = takeOptionalString(obj, "contactName"),
                            originalPhoneNumber = obj.optString("originalPhoneNumber"),
                            spamLabel = obj.optString("spamLabel"),
                            transcriptSummary = takeOptionalString(obj, "transcriptSummary"),
                            callbackCandidateDetectedAt = takeOptionalString(obj, "callbackCandidateDetectedAt"),
                            updatedAt = obj.optString("updatedAt")
                        )
                    )
                }
                // As the lambda's last expression, the list becomes the value that
                // retryOnUnknownHost returns.
                list
        }
    }

    /**
     * Same request and mapping pattern as fetchPendingCallbackCandidates, with DNS retry, reading
     * the "summaries" array.
     */
    fun fetchRecentSummaries(limit: Int = 20): List<AiCallSummaryRecord> {
        return retryOnUnknownHost("fetchRecentSummaries") {
            // The limit is clamped the same way, so any value below 1 requests 1 summary.
            val endpoint = "${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/summaries?limit=${limit.coerceAtLeast(1)}"
            Log.d(TAG, "fetchRecentSummaries -> $endpoint")
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Accept", "application/json")
                applyAuthorizationHeader(this)
            }

            val status = connection.responseCode
            val body = readBody(connection, status in 200..299)
            if (status !in 200..299) {
                val json = parseBody(body, status)
                val message = json.optString("message").ifBlank { "Fetch summaries failed with HTTP $status" }
                Log.e(TAG, "fetchRecentSummaries failed http=$status message=$message")
                throw IllegalStateException(message)
            }

            val json = JSONObject(body.ifBlank { "{}" })
            // A missing "summaries" array gives an empty list through the labelled return.
            val arr = json.optJSONArray("summaries") ?: return@retryOnUnknownHost emptyList()
                val list = mutableListOf<AiCallSummaryRecord>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    list.add(
                        AiCallSummaryRecord(
                            handoffId = obj.optString("handoffId"),
                            phoneNumber = obj.optString("phoneNumber"),
                            contactName = takeOptionalString(obj, "contactName"),
                            spamLabel = obj.optString("spamLabel"),
                            status = obj.optString("status"),
                            transcriptSummary = takeOptionalString(obj, "transcriptSummary"),
                            transcriptText = takeOptionalString(obj, "transcriptText"),
                            callbackCandidateNumber = takeOptionalString(obj, "callbackCandidateNumber"),
                            callbackCandidateStatus = takeOptionalString(obj, "callbackCandidateStatus"),
                            callbackCandidateDetectedAt = takeOptionalString(obj, "callbackCandidateDetectedAt"),
                            updatedAt = obj.optString("updatedAt")
                        )
                    )
                }
                list
        }
    }

    /**
     * Marks a handoff's callback candidate as ignored with {"action":"ignore"}. Success is
     * signalled only by returning without an exception.
     */
    fun ignoreCallbackCandidate(handoffId: String) {
        val endpoint = "${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/$handoffId/callback-candidate"
        Log.i(TAG, "ignoreCallbackCandidate -> $endpoint")
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "PATCH"
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader(this)
        }

        val payload = JSONObject().apply {
            put("action", "ignore")
        }
        connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

        val status = connection.responseCode
        // Only the "message" field of the error body is used, with no "error" fallback.
        if (status !in 200..299) {
            val body = readBody(connection, useInputStream = false)
            val json = parseBody(body, status)
            val message = json.optString("message").ifBlank { "Ignore callback candidate failed with HTTP $status" }
            Log.e(TAG, "ignoreCallbackCandidate failed handoffId=$handoffId http=$status message=$message")
            throw IllegalStateException(message)
        }
        connection.disconnect()
    }

    /**
     * POSTs a request to start an AI callback for an earlier handoff. With no usable character id,
     * the body is an empty JSON object.
     */
    fun startAiCallback(handoffId: String, aiCharacterId: String? = null): AiCallbackStartResponse {
        val endpoint = "${appPreferences.backendBaseUrl.trimEnd('/')}/v1/ai-handoffs/$handoffId/callback"
        Log.i(TAG, "startAiCallback -> $endpoint")
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            applyAuthorizationHeader(this)
        }

        val payload = JSONObject().apply {
            // A blank aiCharacterId is dropped, so the server receives {} exactly as it would for
            // null.
            aiCharacterId?.takeIf { it.isNotBlank() }?.let { put("aiCharacterId", it) }
        }
        connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

        val status = connection.responseCode
        val body = readBody(connection, status in 200..299)
        val json = parseBody(body, status)
        if (status !in 200..299) {
            val message = json.optString("message").ifBlank { json.optString("error") }.ifBlank {
                "AI callback failed with HTTP $status"
            }
            Log.e(TAG, "startAiCallback failed handoffId=$handoffId http=$status message=$message")
            // This is the only method that throws CallGuardApiException, which carries the HTTP
            // status; the others throw IllegalStateException with only a message.
            throw CallGuardApiException(status, message)
        }

        // Both ids fall back to the handoffId that was passed in, and status falls back to
        // "queued_for_telephony".
        return AiCallbackStartResponse(
            sourceHandoffId = json.optString("sourceHandoffId").ifBlank { handoffId },
            callbackHandoffId = json.optString("callbackHandoffId").ifBlank { handoffId },
            status = json.optString("status").ifBlank { "queued_for_telephony" },
            statusDetail = takeOptionalString(json, "statusDetail"),
            message = json.optString("message").ifBlank { "AI callback started." },
            remainingCredits = json.optInt("remainingCredits", 0)
        )
    }

    /**
     * Converts only the top level of the object: nested objects and arrays stay as JSONObject or
     * JSONArray values, and JSONObject.NULL becomes Kotlin null.
     */
    private fun jsonObjectToMap(obj: JSONObject?): Map<String, Any?>? {
        if (obj == null) return null
        val map = mutableMapOf<String, Any?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = obj.get(key)
            map[key] = when {
                // JSONObject.NULL is a sentinel object, not Kotlin null, so it has to be mapped by
                // hand.
                value == JSONObject.NULL -> null
                else -> value
            }
        }
        return map
    }

    /**
     * The caller chooses the stream. errorStream can be null when there is no error body, and in
     * that case the result is "".
     */
    private fun readBody(connection: HttpURLConnection, useInputStream: Boolean = true): String {
        val stream = if (useInputStream) connection.inputStream else connection.errorStream
        // InputStreamReader without a charset uses the platform default, which on Android is UTF-8
        // and matches the UTF-8 request bodies.
        return stream?.use { input ->
            BufferedReader(InputStreamReader(input)).use { reader -> reader.readText() }
        } ?: ""
    }

    // A body that is not JSON throws only on success; an error page reads as an empty object.
    private fun parseBody(body: String, status: Int): JSONObject =
        runCatching { JSONObject(body.ifBlank { "{}" }) }.getOrElse { if (status in 200..299) throw it else JSONObject() }

    /**
     * isNull is true both for an absent key and for JSON null. Checking it first matters because
     * optString on JSON null returns the text "null", so {"provider":null} would otherwise yield
     * "null" instead of null.
     */
    private fun takeOptionalString(json: JSONObject, key: String): String? {
        if (json.isNull(key)) return null
        return json.optString(key).takeIf { it.isNotBlank() }
    }

    /**
     * Runs the block up to twice and retries only UnknownHostException; any other exception
     * propagates at once. Because repeat is inline, the return inside it returns from this
     * function as soon as an attempt succeeds.
     */
    private fun <T> retryOnUnknownHost(operation: String, block: () -> T): T {
        var lastError: UnknownHostException? = null
        repeat(2) { attempt ->
            try {
                return block()
            } catch (error: UnknownHostException) {
                lastError = error
                Log.w(TAG, "UnknownHostException during $operation (attempt=${attempt + 1})", error)
                if (attempt == 0) {
                    // The 750 ms pause happens only between the first and second attempts, and it
                    // blocks the calling thread.
                    Thread.sleep(750)
                }
            }
        }
        // After two caught failures lastError is always set; the fallback exists only to satisfy
        // the nullable type.
        throw lastError ?: UnknownHostException("Unknown host")
    }

    /**
     * When the token is null or blank, no Authorization header is added and the request goes out
     * without one.
     */
    private fun applyAuthorizationHeader(connection: HttpURLConnection) {
        authRepository.sessionToken?.takeIf { it.isNotBlank() }?.let { sessionToken ->
            connection.setRequestProperty("Authorization", "Bearer $sessionToken")
        }
    }

    companion object {
        /**
         * This single tag labels every log line written by this class.
         */
        private const val TAG = "CallGuardRemote"
    }
}

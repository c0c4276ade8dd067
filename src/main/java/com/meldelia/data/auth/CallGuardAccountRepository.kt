/*
 * Calls the CallGuard backend over HttpURLConnection to sign in and to read account status,
 * turning JSON replies into session and account snapshot objects. Both sign-in calls post
 * credentials or a Google ID token together with a device description. All three calls then take
 * the same path: read the body from the input or error stream by status, and parse it leniently.
 * On a non-2xx status they throw CallGuardApiException carrying the server's message; otherwise
 * they build a snapshot, and the sign-in calls also require a session token. Only the status
 * fetch, which sends the token as a Bearer header, is retried once on an unknown-host error. The
 * base URL is read from AppPreferences on every request, so a changed setting applies to the next
 * call.
 */
package com.meldelia.data.auth

import android.util.Log
import com.meldelia.BuildConfig
import com.meldelia.data.prefs.AppPreferences
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException

class CallGuardAccountRepository(
    private val appPreferences: AppPreferences
) {
    /**
     * Blocks on network I/O on the calling thread, which Android rejects on the main thread;
     * returns both the session and the snapshot parsed from one reply, so no separate status call
     * is needed.
     */
    fun signInWithReviewerCredentials(username: String, password: String): CallGuardAuthExchange {
        val response = openConnection("/v1/auth/reviewer", "POST").apply {
            // doOutput and headers are set before outputStream is opened, because opening it
            // connects and header changes after that throw.
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { output ->
                output.write(
                    JSONObject()
                        .put("username", username)
                        .put("password", password)
                        .put(
                            "device",
                            JSONObject()
                                .put("platform", "android")
                                .put("appVersion", BuildConfig.VERSION_NAME)
                                .put("packageName", BuildConfig.APPLICATION_ID)
                        )
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                )
            }
        }
        // Reading responseCode finishes the request; a 4xx or 5xx status comes back here instead
        // of being thrown, which is why the body is then read from the error stream.
        val statusCode = response.responseCode
        val body = readBody(response, useInputStream = statusCode in 200..299)
        // A blank body parses as an empty object, so an empty reply still reaches the status
        // check. So does an error body that is not JSON; on success such a body throws here.
        val json = parseBody(body, statusCode)

        if (statusCode !in 200..299) {
            throw CallGuardApiException(statusCode, extractErrorMessage(json, "Unable to complete reviewer sign-in right now."))
        }

        // A 2xx reply without a usable token fails before the snapshot is parsed, so no partial
        // session is returned.
        val sessionToken = json.optNonBlankString("sessionToken")
            ?: throw IllegalStateException("CallGuard did not return a session token.")
        val snapshot = parseAccountSnapshot(json)

        Log.i(TAG, "reviewer sign-in success user=${snapshot.user.email} credits=${snapshot.creditBalance}")

        // expiresAt is passed on as the raw string, or null when absent or blank; it is not parsed
        // as a date.
        return CallGuardAuthExchange(
            session = CallGuardSession(
                sessionToken = sessionToken,
                expiresAt = json.optNonBlankString("expiresAt"),
                user = snapshot.user
            ),
            accountSnapshot = snapshot
        )
    }

    /**
     * Follows the same steps as reviewer sign-in but sends only the Google ID token and device
     * data; unlike the status fetch, it has no unknown-host retry.
     */
    fun exchangeGoogleIdToken(googleIdToken: String): CallGuardAuthExchange {
        val response = openConnection("/v1/auth/google", "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { output ->
                output.write(
                    JSONObject()
                        .put("googleIdToken", googleIdToken)
                        .put(
                            "device",
                            JSONObject()
                                .put("platform", "android")
                                .put("appVersion", BuildConfig.VERSION_NAME)
                                .put("packageName", BuildConfig.APPLICATION_ID)
                        )
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                )
            }
        }
        val statusCode = response.responseCode
        val body = readBody(response, useInputStream = statusCode in 200..299)
        val json = parseBody(body, statusCode)

        if (statusCode !in 200..299) {
            throw CallGuardApiException(statusCode, extractErrorMessage(json, "Unable to complete Google sign-in right now."))
        }

        val sessionToken = json.optNonBlankString("sessionToken")
            ?: throw IllegalStateException("CallGuard did not return a session token.")
        val snapshot = parseAccountSnapshot(json)

        Log.i(TAG, "exchangeGoogleIdToken success user=${snapshot.user.email} credits=${snapshot.creditBalance}")

        return CallGuardAuthExchange(
            session = CallGuardSession(
                sessionToken = sessionToken,
                expiresAt = json.optNonBlankString("expiresAt"),
                user = snapshot.user
            ),
            accountSnapshot = snapshot
        )
    }

    /**
     * The whole request sits inside the retry block, so a second attempt opens a new connection
     * and reads the base URL again.
     */
    fun fetchAccountStatus(sessionToken: String): CallGuardAccountSnapshot {
        val snapshot = retryOnUnknownHost {
            val response = openConnection("/v1/account/status", "GET").apply {
                setRequestProperty("Authorization", "Bearer $sessionToken")
            }
            val statusCode = response.responseCode
            val body = readBody(response, useInputStream = statusCode in 200..299)
            val json = parseBody(body, statusCode)

            // CallGuardApiException is not caught by the retry, so a 401 or other API error fails
            // on the first attempt.
            if (statusCode !in 200..299) {
                throw CallGuardApiException(
                    statusCode,
                    extractErrorMessage(json, "Unable to refresh CallGuard account status.")
                )
            }

            parseAccountSnapshot(json)
        }
        Log.i(TAG, "fetchAccountStatus success user=${snapshot.user.email} credits=${snapshot.creditBalance}")
        return snapshot
    }

    private fun openConnection(path: String, method: String): HttpURLConnection {
        // Trailing slashes are stripped because every path passed in starts with '/', so a base
        // ending in '/' still yields a single slash.
        val baseUrl = appPreferences.backendBaseUrl.trimEnd('/')
        val url = URL("$baseUrl$path")
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect and read each give up after 8000 ms and throw instead of waiting
            // indefinitely.
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
        }
    }

    /**
     * Missing sections fall back to empty objects, so fields take defaults; only userId and email
     * are required. For example, {"user":{"userId":"u1","email":"e"}} gives balance 0, currency
     * "credits", canUseAi false, both credit rates 1, chargeOnlyWhenAiModeEnabled true, and null
     * routing and background.
     */
    private fun parseAccountSnapshot(json: JSONObject): CallGuardAccountSnapshot {
        val user = json.optJSONObject("user") ?: JSONObject()
        val credits = json.optJSONObject("credits") ?: JSONObject()
        val ai = json.optJSONObject("ai") ?: JSONObject()
        val voicemailRouting = json.optJSONObject("voicemailRouting") ?: JSONObject()
        val incomingCallBackground = json.optJSONObject("incomingCallBackground") ?: JSONObject()
        val links = json.optJSONObject("links") ?: JSONObject()

        // An absent or empty routing or background object becomes null rather than a default
        // instance, while a background present without a prompt fails the whole parse.
        return CallGuardAccountSnapshot(
            user = CallGuardUser(
                userId = user.optNonBlankString("userId")
                    ?: throw IllegalStateException("CallGuard account response is missing a user id."),
                email = user.optNonBlankString("email")
                    ?: throw IllegalStateException("CallGuard account response is missing an email."),
                displayName = user.optNonBlankString("displayName") ?: "CallGuard user",
                photoUrl = user.optNonBlankString("photoUrl"),
                accountStatus = user.optNonBlankString("accountStatus") ?: "active",
                isAdmin = user.optBoolean("isAdmin", false)
            ),
            creditBalance = credits.optInt("balance", 0),
            creditCurrency = credits.optNonBlankString("currency") ?: "credits",
            canUseAi = ai.optBoolean("canUseAi", false),
            minimumCreditsToStart = ai.optInt("minimumCreditsToStart", 1),
            creditsPerMinute = ai.optInt("creditsPerMinute", 1),
            chargeOnlyWhenAiModeEnabled = ai.optBoolean("chargeOnlyWhenAiModeEnabled", true),
            voicemailRouting = voicemailRouting.takeUnless { it.length() <= 0 }?.let { routing ->
                CallGuardVoicemailRouting(
                    mode = routing.optNonBlankString("mode") ?: "selective_ai_voicemail",
                    targetNumber = routing.optNonBlankString("targetNumber"),
                    supportedCarriers = routing.optJSONArray("supportedCarriers")
                        ?.let { carriers ->
                            buildList {
                                // Blank carrier entries are dropped, but kept ones are not
                                // trimmed: ["a", "", " b "] gives ["a", " b "].
                                for (index in 0 until carriers.length()) {
                                    carriers.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                                }
                            }
                        }
                        .orEmpty(),
                    fallbackMode = routing.optNonBlankString("fallbackMode")
                )
            },
            incomingCallBackground = incomingCallBackground.takeUnless { it.length() <= 0 }?.let { background ->
                CallGuardIncomingCallBackground(
                    prompt = background.optNonBlankString("prompt")
                        ?: throw IllegalStateException("CallGuard incoming-call background is missing a prompt."),
                    model = background.optNonBlankString("model") ?: "gpt-image-2",
                    quality = background.optNonBlankString("quality") ?: "medium",
                    size = background.optNonBlankString("size") ?: "1024x1792",
                    outputFormat = background.optNonBlankString("outputFormat") ?: "webp",
                    updatedAt = background.optNonBlankString("updatedAt").orEmpty()
                )
            },
            links = CallGuardAccountLinks(
                accountSetupUrl = links.optNonBlankString("accountSetupUrl"),
                topUpUrl = links.optNonBlankString("topUpUrl"),
                accountUrl = links.optNonBlankString("accountUrl"),
                adminUrl = links.optNonBlankString("adminUrl")
            )
        )
    }

    /**
     * message is preferred over error, and a blank value falls through, so {"message":"
     * ","error":"x"} gives "x" and an empty object gives the fallback.
     */
    private fun extractErrorMessage(json: JSONObject, fallback: String): String =
        json.optNonBlankString("message")
            ?: json.optNonBlankString("error")
            ?: fallback

    /**
     * On a non-2xx status inputStream throws, so the error stream is used instead; it can be null
     * when there is no body, which yields an empty string. The reader uses the platform default
     * charset, UTF-8 on Android.
     */
    private fun readBody(connection: HttpURLConnection, useInputStream: Boolean): String {
        val stream = (if (useInputStream) connection.inputStream else connection.errorStream) ?: return ""
        return BufferedReader(InputStreamReader(stream)).use { it.readText() }
    }

    // A body that is not JSON throws only on success; an error page reads as an empty object.
    private fun parseBody(body: String, statusCode: Int): JSONObject =
        runCatching { JSONObject(body.ifBlank { "{}" }) }.getOrElse { if (statusCode in 200..299) throw it else JSONObject() }

    /**
     * A missing key or a JSON null gives null; after trimming, an empty or whitespace-only value
     * becomes null too.
     */
    private fun JSONObject.optNonBlankString(key: String): String? =
        if (isNull(key)) null else optString(key).trim().ifEmpty { null }

    /**
     * Runs block at most twice: the first UnknownHostException is logged and followed by a 750 ms
     * sleep on the calling thread, and a second one is logged and rethrown. Any other exception
     * escapes immediately.
     */
    private fun <T> retryOnUnknownHost(block: () -> T): T {
        var lastError: UnknownHostException? = null
        repeat(2) { attempt ->
            try {
                // Because repeat is inline, this return leaves retryOnUnknownHost itself, so a
                // success stops further attempts.
                return block()
            } catch (error: UnknownHostException) {
                lastError = error
                Log.w(TAG, "UnknownHostException during account fetch (attempt=${attempt + 1})", error)
                if (attempt == 0) {
                    Thread.sleep(750)
                }
            }
        }
        // After two failures lastError holds the second exception.
        throw lastError ?: UnknownHostException("Unknown host")
    }

    /**
     * Log tag shared by the success messages and the retry warning.
     */
    private companion object {
        private const val TAG = "CallGuardAuth"
    }
}

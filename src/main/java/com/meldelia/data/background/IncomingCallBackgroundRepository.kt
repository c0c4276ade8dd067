/*
 * Generates and clears a per-account incoming-call background image through an authenticated JSON
 * endpoint on the configured backend, keeping one local copy. generate posts the trimmed prompt
 * while holding CPU and Wi-Fi locks, retries once on a DNS failure, and decodes the returned
 * Base64 image into app-private storage. It then records the prompt, timestamp and file path in
 * AppPreferences. clear sends a DELETE when a session token exists, then wipes the image directory
 * and blanks those three preferences. Both requests share openConnection for the bearer token and
 * URL, and readBody, looksLikeJson and extractErrorMessage for response handling.
 */
package com.meldelia.data.background

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.util.Base64
import android.util.Log
import com.meldelia.data.auth.AuthRepository
import com.meldelia.data.auth.CallGuardApiException
import com.meldelia.data.auth.CallGuardIncomingCallBackground
import com.meldelia.data.prefs.AppPreferences
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import org.json.JSONObject

class IncomingCallBackgroundRepository(
    context: Context,
    private val appPreferences: AppPreferences,
    private val authRepository: AuthRepository,
) {
    /**
     * Application context, used for filesDir and system services so that no shorter-lived context
     * is held.
     */
    private val applicationContext = context.applicationContext

    /**
     * Blocks on network and disk I/O, so callers must run it off the main thread. It throws on a
     * blank prompt, a missing session, a DNS failure after two tries, a non-JSON or non-2xx reply,
     * or a missing image.
     */
    fun generate(prompt: String): IncomingCallBackgroundGenerateResult {
        val trimmedPrompt = prompt.trim()
        // Checked before any lock or network work, so a blank prompt fails fast.
        if (trimmedPrompt.isBlank()) {
            throw IllegalStateException("Describe the app wallpaper first.")
        }

        return withGenerationWakeLocks {
            // The whole exchange is retried, including saving the file, but only an
            // UnknownHostException triggers a second attempt.
            retryOnUnknownHost("generate") {
                val connection = openConnection("POST").apply {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                val requestBody = JSONObject().apply {
                    put("prompt", trimmedPrompt)
                }
                connection.outputStream.use { output ->
                    output.write(requestBody.toString().toByteArray())
                }
                val responseCode = connection.responseCode
                // Non-2xx replies are read from the error stream; a null error stream yields an
                // empty body, which then fails the JSON check below.
                val responseBody = readBody(connection, useInputStream = responseCode in 200..299)
                if (!looksLikeJson(responseBody)) {
                    throw IllegalStateException("CallGuard's background service returned a non-JSON response. The server may not be updated yet.")
                }
                val json = JSONObject(responseBody.ifBlank { "{}" })
                // The status is checked only after parsing, so the server's message or error field
                // can be carried in CallGuardApiException.
                if (responseCode !in 200..299) {
                    throw CallGuardApiException(
                        statusCode = responseCode,
                        message = extractErrorMessage(json, "Unable to generate that app wallpaper right now."),
                    )
                }
                val imageBase64 = json.optString("imageBase64").trim()
                if (imageBase64.isBlank()) {
                    throw IllegalStateException("CallGuard didn't receive a usable image from the server.")
                }
                // Each missing or blank field falls back: prompt to the sent prompt, the others to
                // fixed defaults. updatedAt stays empty, which makes saveImageBytes use the
                // current time.
                val backgroundJson = json.optJSONObject("incomingCallBackground") ?: JSONObject()
                val incomingCallBackground = CallGuardIncomingCallBackground(
                    prompt = backgroundJson.optString("prompt").ifBlank { trimmedPrompt },
                    model = backgroundJson.optString("model").ifBlank { "gpt-image-2" },
                    quality = backgroundJson.optString("quality").ifBlank { "medium" },
                    size = backgroundJson.optString("size").ifBlank { "1024x1792" },
                    outputFormat = backgroundJson.optString("outputFormat").ifBlank { "webp" },
                    updatedAt = backgroundJson.optString("updatedAt").ifBlank { "" },
                )
                // Base64.decode throws IllegalArgumentException on malformed input, and that
                // exception escapes without a retry.
                val imageBytes = Base64.decode(imageBase64, Base64.DEFAULT)
                val localFile = saveImageBytes(
                    bytes = imageBytes,
                    outputFormat = incomingCallBackground.outputFormat,
                    updatedAt = incomingCallBackground.updatedAt,
                )
                // Preferences are written only after the file is saved, so the stored path is set
                // once its file exists.
                appPreferences.incomingCallBackgroundPrompt = incomingCallBackground.prompt
                appPreferences.incomingCallBackgroundUpdatedAt = incomingCallBackground.updatedAt
                appPreferences.incomingCallBackgroundImagePath = localFile.absolutePath
                Log.i(
                    TAG,
                    "generate success path=${localFile.absolutePath} prompt=${incomingCallBackground.prompt}",
                )
                // remainingCredits is null when the key is absent, JSON null or not an integer.
                IncomingCallBackgroundGenerateResult(
                    metadata = incomingCallBackground,
                    imagePath = localFile.absolutePath,
                    remainingCredits = extractOptionalInt(json, "remainingCredits"),
                    message = json.optString("message").ifBlank { "App wallpaper generated." },
                )
            }
        }
    }

    fun clear() {
        val sessionToken = authRepository.sessionToken
        // Only ask the server to clear when signed in; local data is cleared either way.
        if (!sessionToken.isNullOrBlank()) {
            retryOnUnknownHost("clear") {
                val connection = openConnection("DELETE")
                val responseCode = connection.responseCode
                val responseBody = readBody(connection, useInputStream = responseCode in 200..299)
                if (!looksLikeJson(responseBody)) {
                    throw IllegalStateException("CallGuard's background service returned a non-JSON response. The server may not be updated yet.")
                }
                val json = JSONObject(responseBody.ifBlank { "{}" })
                if (responseCode !in 200..299) {
                    throw CallGuardApiException(
                        statusCode = responseCode,
                        message = extractErrorMessage(json, "Unable to clear the app wallpaper right now."),
                    )
                }
            }
        }
        deleteLocalImage()
        appPreferences.incomingCallBackgroundPrompt = ""
        appPreferences.incomingCallBackgroundUpdatedAt = ""
        appPreferences.incomingCallBackgroundImagePath = ""
        Log.i(TAG, "clear success")
    }

    /**
     * Requires a session token, so it throws before any network use when the user is signed out.
     */
    private fun openConnection(method: String): HttpURLConnection {
        val sessionToken = authRepository.sessionToken
        if (sessionToken.isNullOrBlank()) {
            throw IllegalStateException("Sign in before generating an app wallpaper.")
        }
        // Trailing slashes on the base URL are trimmed, so joining ENDPOINT_PATH, which starts
        // with a slash, gives a single slash.
        val baseUrl = appPreferences.backendBaseUrl.trimEnd('/')
        val url = URL("$baseUrl$ENDPOINT_PATH")
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // 12 s to connect and 180 s to read, which leaves time for slow image generation.
            connectTimeout = 12_000
            readTimeout = 180_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $sessionToken")
        }
    }

    private fun saveImageBytes(bytes: ByteArray, outputFormat: String, updatedAt: String): File {
        val directory = File(applicationContext.filesDir, "incoming-call-backgrounds")
        if (!directory.exists()) {
            directory.mkdirs()
        }
        // Removes the previous image and every other file in the directory, so at most one
        // background is kept. This reads the old path before generate overwrites it.
        deleteLocalImage()
        // Case-insensitive: JPEG maps to jpg, PNG to png, and anything else, including unknown
        // formats, to webp.
        val extension = when (outputFormat.lowercase()) {
            "png" -> "png"
            "jpeg" -> "jpg"
            else -> "webp"
        }
        // Make the timestamp safe to use in a file name.
        val versionSuffix = updatedAt
            .ifBlank { System.currentTimeMillis().toString() }
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
        // Example: an updatedAt of "a:b c" with webp output gives
        // incoming-call-background-a_b_c.webp.
        val file = File(directory, "incoming-call-background-$versionSuffix.$extension")
        file.outputStream().use { output ->
            output.write(bytes)
        }
        return file
    }

    /**
     * Deletes the recorded file first, then every file in the directory, which covers a path
     * outside the directory as well as stray files inside it. Each delete's failure or exception
     * is ignored.
     */
    private fun deleteLocalImage() {
        val existingPath = appPreferences.incomingCallBackgroundImagePath.trim()
        if (existingPath.isNotEmpty()) {
            runCatching { File(existingPath).delete() }
        }
        val directory = File(applicationContext.filesDir, "incoming-call-backgrounds")
        if (directory.exists()) {
            directory.listFiles()?.forEach { file ->
                runCatching { file.delete() }
            }
        }
    }

    /**
     * Whitespace-only values count as empty, so message wins over error, and error wins over the
     * fallback.
     */
    private fun extractErrorMessage(json: JSONObject, fallbackMessage: String): String {
        val message = json.optString("message").trim()
        if (message.isNotEmpty()) {
            return message
        }
        val error = json.optString("error").trim()
        if (error.isNotEmpty()) {
            return error
        }
        return fallbackMessage
    }

    /**
     * Numbers are truncated, so 3.7 gives 3. Strings are trimmed, so " 12 " gives 12 and "abc"
     * gives null.
     */
    private fun extractOptionalInt(json: JSONObject, key: String): Int? {
        if (!json.has(key) || json.isNull(key)) {
            return null
        }
        return when (val value = json.opt(key)) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
    }

    /**
     * Reads the whole stream as text in the platform default charset and closes it.
     */
    private fun readBody(connection: HttpURLConnection, useInputStream: Boolean): String {
        val stream = if (useInputStream) connection.inputStream else connection.errorStream
        return stream?.let { inputStream ->
            BufferedReader(InputStreamReader(inputStream)).use { reader ->
                reader.readText()
            }
        }.orEmpty()
    }

    /**
     * Only the first non-blank character is checked; for example, an HTML error page starting with
     * < is rejected.
     */
    private fun looksLikeJson(body: String): Boolean {
        val trimmed = body.trimStart()
        return trimmed.startsWith("{") || trimmed.startsWith("[")
    }

    // Keeps the CPU and Wi-Fi awake while the long-running generation request is in flight.
    private fun <T> withGenerationWakeLocks(block: () -> T): T {
        // Safe casts mean a missing system service simply yields no lock, and the block still
        // runs.
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val wakeLock = powerManager
            ?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "CallGuardBackground:Generate",
            )
            ?.apply {
                // Not reference-counted, so one release frees it. The 240 s timeout also frees it
                // if release never runs.
                setReferenceCounted(false)
                acquire(GENERATION_LOCK_TIMEOUT_MS)
            }
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val wifiLock = wifiManager
            ?.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "CallGuardBackground:Generate",
            )
            ?.apply {
                setReferenceCounted(false)
                // The Wi-Fi lock has no timeout and depends on the finally block to release it.
                acquire()
            }

        return try {
            block()
        } finally {
            // isHeld skips a wake lock that has already timed out. runCatching keeps a release
            // failure from masking the block's result or exception.
            runCatching {
                wifiLock?.let { if (it.isHeld) it.release() }
            }
            runCatching {
                wakeLock?.let { if (it.isHeld) it.release() }
            }
        }
    }

    // Tries the block twice, pausing briefly after the first DNS failure.
    private fun <T> retryOnUnknownHost(operation: String, block: () -> T): T {
        var lastError: UnknownHostException? = null
        repeat(2) { attempt ->
            try {
                // A non-local return out of the inline repeat ends the loop on success, and any
                // other exception propagates at once.
                return block()
            } catch (exception: UnknownHostException) {
                lastError = exception
                Log.w(
                    TAG,
                    "UnknownHostException during $operation (attempt=${attempt + 1})",
                    exception,
                )
                if (attempt == 0) {
                    // Pauses only between the two attempts, not after the last one.
                    Thread.sleep(750)
                }
            }
        }
        // After two DNS failures, the second exception is rethrown.
        throw lastError ?: UnknownHostException("Unknown host")
    }

    private companion object {
        const val TAG = "CallGuardBackground"
        const val ENDPOINT_PATH = "/v1/account/incoming-call-background"
        /**
         * Upper bound on the wake lock, set above the 12 s connect timeout plus the 180 s read
         * timeout.
         */
        const val GENERATION_LOCK_TIMEOUT_MS = 240_000L
    }
}

// A stand-in for the app's backend, which can't be had here: the accounts, handoffs and images it
// holds in memory. Only the fields that the app's repositories send and read are kept.
package stubs.backend

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * A reviewer account, given at start. The settings are what the real backend keeps per account;
 * the defaults are those of a plain account that may use the AI.
 */
data class ReviewerAccount(
    val username: String,
    val password: String,
    val email: String,
    val displayName: String = username,
    val credits: Int = 20,
    val isAdmin: Boolean = false,
    val userId: String = "reviewer-$username",
    val photoUrl: String? = null,
    val accountStatus: String = "active",
    // AI settings: reported in the account status and charged by handoffs and callbacks.
    val canUseAi: Boolean = true,
    val minimumCreditsToStart: Int = 1,
    val creditsPerMinute: Int = 1,
    val chargeOnlyWhenAiModeEnabled: Boolean = true,
    val aiStartCreditCost: Int = 1,
    val callbackCreditCost: Int = 2,
    val voicemailRoutingMode: String = "selective_ai_voicemail",
    // The number that the carrier's busy/no-answer forwarding points at.
    val voicemailTargetNumber: String? = null,
    val supportedCarriers: List<String> = listOf("att", "tmobile", "verizon"),
    val voicemailFallbackMode: String = "carrier_voicemail",
    // The number the AI answers on; a handoff names it as telephonyTargetNumber.
    val aiTelephonyNumber: String? = voicemailTargetNumber,
    val accountSetupUrl: String? = null,
    val topUpUrl: String? = null,
    val accountUrl: String? = null,
    // Sent only for admins: the app shows an admin link only when there is one.
    val adminUrl: String? = null,
)

/** One usage event as the server received it; [chargedCredits] is what that event spent. */
data class UsageEvent(
    val clientEventId: String,
    val eventType: String,
    val meteringSessionId: String,
    val aiModeElapsedSeconds: Int,
    val reason: String?,
    val chargedCredits: Int,
    val receivedAt: Instant,
)

/** A command queued for the app on a handoff (e.g. by the account's web page, or a test). */
data class HandoffCommand(
    val commandId: String,
    val handoffId: String,
    val type: String,
    val status: String,
    val payload: Map<String, Any?>,
    val requestedBy: String?,
    val resultDetail: String?,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    fun toJson(): JSONObject = json(
        "commandId" to commandId, "handoffId" to handoffId, "type" to type, "status" to status,
        "payload" to JSONObject(payload), "requestedBy" to requestedBy, "resultDetail" to resultDetail,
        "createdAt" to createdAt.toString(), "updatedAt" to updatedAt.toString(),
    )
}

internal class AccountState(val reviewer: ReviewerAccount) {
    var credits = reviewer.credits
    var background: StoredBackground? = null
}

internal class StoredBackground(val prompt: String, val updatedAt: Instant) {
    // Honest about what made the image: no generator, a solid colour the size of the PNG.
    fun toJson(): JSONObject = json(
        "prompt" to prompt, "model" to "solid-colour-stand-in", "quality" to "low",
        "size" to "${BACKGROUND_WIDTH}x$BACKGROUND_HEIGHT", "outputFormat" to "png", "updatedAt" to updatedAt.toString(),
    )
}

internal class Session(val username: String, val expiresAt: Instant)

internal class Handoff(
    val owner: String,
    val phoneNumber: String,
    val contactName: String?,
    val spamLabel: String,
    val handoffMode: String,
    characterId: String?,
    // Breaks ties between equal timestamps so "newest first" stays stable.
    val sequence: Long,
    val handoffId: String = newId("ho"),
    val createdAt: Instant = Instant.now(),
    val sourceHandoffId: String? = null,
) {
    val meteringSessionId = newId("ms")
    val aiCharacterId: String
    val aiCharacterName: String

    init {
        // The only character the app ships; any other id falls back to it, as the real backend does.
        val known = characterId?.takeIf { it in CHARACTERS } ?: DEFAULT_CHARACTER_ID
        aiCharacterId = known
        aiCharacterName = CHARACTERS.getValue(known)
    }

    var status = "queued"
    var statusDetail: String? = null
    var transcriptSummary: String? = null
    var transcriptText: String? = null
    var callbackCandidateNumber: String? = null
    var callbackCandidateStatus: String? = null
    var callbackCandidateDetectedAt: String? = null
    var updatedAt: Instant = createdAt
    var chargedCreditsTotal = 0
    var aiModeElapsedSeconds = 0
    val commands = mutableListOf<HandoffCommand>()
    val usageEvents = mutableListOf<UsageEvent>()

    fun summaryJson(): JSONObject = json(
        "handoffId" to handoffId, "phoneNumber" to phoneNumber, "contactName" to contactName, "spamLabel" to spamLabel,
        "status" to status, "transcriptSummary" to transcriptSummary, "transcriptText" to transcriptText,
        "callbackCandidateNumber" to callbackCandidateNumber, "callbackCandidateStatus" to callbackCandidateStatus,
        "callbackCandidateDetectedAt" to callbackCandidateDetectedAt, "updatedAt" to updatedAt.toString(),
    )

    fun candidateJson(): JSONObject = json(
        "handoffId" to handoffId, "callbackNumber" to callbackCandidateNumber, "contactName" to contactName,
        "originalPhoneNumber" to phoneNumber, "spamLabel" to spamLabel, "transcriptSummary" to transcriptSummary,
        "callbackCandidateDetectedAt" to callbackCandidateDetectedAt, "updatedAt" to updatedAt.toString(),
    )
}

internal val newestFirst = compareByDescending<Handoff> { it.updatedAt }.thenByDescending { it.sequence }

internal const val CANDIDATE_PENDING = "pending"
internal const val BACKGROUND_WIDTH = 9
internal const val BACKGROUND_HEIGHT = 16

private const val DEFAULT_CHARACTER_ID = "farmer-joe"
private val CHARACTERS = mapOf(DEFAULT_CHARACTER_ID to "Farmer Joe")

internal fun newId(prefix: String): String = "${prefix}_${UUID.randomUUID().toString().replace("-", "")}"

/** A JSON object of all the fields; one with no value is sent as JSON null, which the app reads as "none". */
internal fun json(vararg fields: Pair<String, Any?>): JSONObject =
    JSONObject().apply { fields.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

/** A trimmed string, or null when the key is missing, JSON null or blank. */
internal fun JSONObject.text(key: String): String? =
    if (isNull(key)) null else optString(key).trim().ifEmpty { null }

internal fun JSONObject.toMap(): Map<String, Any?> =
    keys().asSequence().associateWith { key -> opt(key).takeUnless { it == JSONObject.NULL } }

/**
 * Reads handoffs that the real server would hold from earlier calls: a JSON array, or an object
 * with a "handoffs" array. Each names its owner by reviewer username (else [defaultOwner]) and has
 * phoneNumber, and optionally handoffId, contactName, spamLabel, status, statusDetail,
 * transcriptSummary, transcriptText, callbackCandidateNumber, callbackCandidateStatus,
 * callbackCandidateDetectedAt, aiCharacterId, handoffMode, createdAt, updatedAt (ISO instants) and
 * commands [{commandId?, type, status?, payload?, requestedBy?, resultDetail?, createdAt?}].
 */
internal fun parseSeedHandoffs(
    json: String,
    defaultOwner: String,
    knownOwners: Set<String>,
    nextSequence: () -> Long,
): List<Handoff> {
    val trimmed = json.trim()
    val array = if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed).optJSONArray("handoffs")
    requireNotNull(array) { "The handoff seed is neither an array nor an object with a \"handoffs\" array." }
    val now = Instant.now()
    return (0 until array.length()).map { index ->
        val seed = array.getJSONObject(index)
        val owner = seed.text("owner") ?: defaultOwner
        require(owner in knownOwners) { "Seeded handoff #$index names an unknown owner: $owner" }
        val updatedAt = seed.text("updatedAt")?.let(Instant::parse) ?: now
        Handoff(
            owner = owner,
            phoneNumber = requireNotNull(seed.text("phoneNumber")) { "Seeded handoff #$index has no phoneNumber" },
            contactName = seed.text("contactName"),
            spamLabel = seed.text("spamLabel") ?: "unknown",
            handoffMode = seed.text("handoffMode") ?: "live_call",
            characterId = seed.text("aiCharacterId"),
            sequence = nextSequence(),
            handoffId = seed.text("handoffId") ?: newId("ho"),
            createdAt = seed.text("createdAt")?.let(Instant::parse) ?: updatedAt,
        ).apply {
            status = seed.text("status") ?: "completed"
            statusDetail = seed.text("statusDetail")
            transcriptSummary = seed.text("transcriptSummary")
            transcriptText = seed.text("transcriptText")
            callbackCandidateNumber = seed.text("callbackCandidateNumber")
            // A number without a status is a candidate nobody has acted on yet.
            val hasCandidate = callbackCandidateNumber != null
            callbackCandidateStatus = seed.text("callbackCandidateStatus") ?: CANDIDATE_PENDING.takeIf { hasCandidate }
            callbackCandidateDetectedAt = seed.text("callbackCandidateDetectedAt")
                ?: updatedAt.toString().takeIf { hasCandidate }
            this.updatedAt = updatedAt
            val seededCommands = seed.optJSONArray("commands") ?: JSONArray()
            for (commandIndex in 0 until seededCommands.length()) {
                val command = seededCommands.getJSONObject(commandIndex)
                val createdAt = command.text("createdAt")?.let(Instant::parse) ?: now
                commands += HandoffCommand(
                    commandId = command.text("commandId") ?: newId("cmd"),
                    handoffId = handoffId,
                    type = requireNotNull(command.text("type")) { "Seeded command on $handoffId has no type" },
                    status = command.text("status") ?: "pending",
                    payload = command.optJSONObject("payload")?.toMap().orEmpty(),
                    requestedBy = command.text("requestedBy"),
                    resultDetail = command.text("resultDetail"),
                    createdAt = createdAt,
                    updatedAt = command.text("updatedAt")?.let(Instant::parse) ?: createdAt,
                )
            }
        }
    }
}

/** The colour a prompt's wallpaper gets: the first three bytes of its SHA-256, as 0xRRGGBB. */
internal fun colourOf(prompt: String): Int {
    val digest = MessageDigest.getInstance("SHA-256").digest(prompt.trim().toByteArray(Charsets.UTF_8))
    return (0..2).fold(0) { rgb, index -> rgb shl 8 or (digest[index].toInt() and 0xFF) }
}

/** A solid-colour PNG. ImageIO needs no display, so this runs headless and under Robolectric. */
internal fun solidPng(width: Int, height: Int, rgb: Int): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

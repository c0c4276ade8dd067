// A stand-in for the app's backend, which can't be had here. It serves only the endpoints, methods
// and JSON fields that the app's repositories call and read (CallGuardAccountRepository,
// IncomingCallBackgroundRepository, AiHandoffRepository), on 127.0.0.1, from in-memory state that
// the requests change. It can't verify Google id tokens, and it makes no real images or calls.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(
    port: Int = 0,
    reviewers: List<ReviewerAccount>,
    seedHandoffsJson: String? = null,
) {
    private val requestedPort = port
    // Requests arrive on server threads while tests read state: one lock guards all of it.
    private val lock = Any()
    private val random = SecureRandom()
    private val accounts = LinkedHashMap<String, AccountState>()
    private val sessions = HashMap<String, Session>()
    private val handoffs = LinkedHashMap<String, Handoff>()
    private var sequence = 0L
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        require(reviewers.isNotEmpty()) { "The backend stand-in needs at least one reviewer account." }
        reviewers.forEach { reviewer ->
            require(accounts.put(reviewer.username, AccountState(reviewer)) == null) {
                "Two reviewer accounts share the username ${reviewer.username}."
            }
        }
        seedHandoffsJson?.let(::addSeedHandoffs)
    }

    /** The bound port once started, else the one asked for. */
    val port: Int get() = synchronized(lock) { server?.address?.port ?: requestedPort }

    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): BackendStandIn = apply {
        synchronized(lock) {
            check(server == null) { "The backend stand-in is already running." }
            val pool = Executors.newCachedThreadPool { task ->
                Thread(task, "backend-stand-in").apply { isDaemon = true }
            }
            // Loopback only: nothing outside this machine is meant to reach it.
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
            http.createContext("/") { exchange -> handle(exchange) }
            http.executor = pool
            http.start()
            server = http
            executor = pool
        }
    }

    fun stop() {
        val (http, pool) = synchronized(lock) { (server to executor).also { server = null; executor = null } }
        // A zero delay frees the port at once instead of waiting for open exchanges.
        http?.stop(0)
        pool?.shutdownNow()
    }

    // Inspection and set-up calls for tests and the start command.

    fun credits(username: String): Int = synchronized(lock) { account(username).credits }

    fun setCredits(username: String, credits: Int) = synchronized(lock) { account(username).credits = credits }

    /** The account's handoff ids, newest first, as the summaries list orders them. */
    fun handoffIds(username: String): List<String> = synchronized(lock) {
        handoffs.values.filter { it.owner == account(username).reviewer.username }.sortedWith(newestFirst).map { it.handoffId }
    }

    fun handoffStatus(handoffId: String): String? = synchronized(lock) { handoffs[handoffId]?.status }

    fun handoffStatusDetail(handoffId: String): String? = synchronized(lock) { handoffs[handoffId]?.statusDetail }

    fun usageEvents(handoffId: String): List<UsageEvent> =
        synchronized(lock) { handoffs[handoffId]?.usageEvents?.toList().orEmpty() }

    /** Credits the handoff's metering session has charged for AI minutes (the start cost is apart). */
    fun chargedUsageCredits(handoffId: String): Int? = synchronized(lock) { handoffs[handoffId]?.chargedCreditsTotal }

    fun callbackCandidateStatus(handoffId: String): String? = synchronized(lock) { handoffs[handoffId]?.callbackCandidateStatus }

    fun backgroundPrompt(username: String): String? = synchronized(lock) { account(username).background?.prompt }

    fun commands(handoffId: String): List<HandoffCommand> =
        synchronized(lock) { handoffs[handoffId]?.commands?.toList().orEmpty() }

    /** Queues a pending command on a handoff, as the account's web page would; returns its id. */
    fun addCommand(
        handoffId: String,
        type: String,
        payload: Map<String, Any?> = emptyMap(),
        requestedBy: String = "account_owner",
    ): String = synchronized(lock) {
        val handoff = requireNotNull(handoffs[handoffId]) { "No handoff $handoffId" }
        val now = Instant.now()
        val command = HandoffCommand(newId("cmd"), handoffId, type, "pending", payload, requestedBy, null, now, now)
        handoff.commands += command
        command.commandId
    }

    /** Adds handoffs in the seed format (see parseSeedHandoffs). */
    fun addSeedHandoffs(json: String) = synchronized(lock) {
        parseSeedHandoffs(json, accounts.keys.first(), accounts.keys) { ++sequence }.forEach { handoff ->
            require(handoffs.put(handoff.handoffId, handoff) == null) { "Two handoffs share the id ${handoff.handoffId}." }
        }
    }

    /** Forgets every session, so the app's next request gets a 401. */
    fun revokeAllSessions() = synchronized(lock) { sessions.clear() }

    // HTTP plumbing.

    private class ApiError(val status: Int, val error: String, override val message: String) : Exception(message)

    private class Reply(val status: Int, val json: JSONObject)

    private class Call(
        val params: List<String>,
        val query: Map<String, String>,
        val body: JSONObject,
        private val signedIn: AccountState?,
    ) {
        // Only routes that need a session read this, and those have one by then.
        val account: AccountState get() = checkNotNull(signedIn)
    }

    private class Route(pattern: String, val needsSession: Boolean = true, val handlers: Map<String, (Call) -> Reply>) {
        private val segments = pattern.trim('/').split('/')

        // "*" matches one path segment, which becomes a parameter.
        fun match(path: List<String>): List<String>? {
            if (path.size != segments.size) return null
            return segments.zip(path).mapNotNull { (expected, actual) ->
                when (expected) {
                    "*" -> actual
                    actual -> null
                    else -> return null
                }
            }
        }
    }

    // Literal routes come before "*" ones that have as many segments.
    private val routes = listOf(
        Route("/v1/auth/reviewer", needsSession = false, handlers = mapOf("POST" to ::signInReviewer)),
        Route("/v1/auth/google", needsSession = false, handlers = mapOf("POST" to ::signInGoogle)),
        Route("/v1/account/status", handlers = mapOf("GET" to ::accountStatus)),
        Route(
            "/v1/account/incoming-call-background",
            handlers = mapOf("POST" to ::generateBackground, "DELETE" to ::clearBackground),
        ),
        Route("/v1/ai-handoffs", handlers = mapOf("POST" to ::createHandoff)),
        Route("/v1/ai-handoffs/summaries", handlers = mapOf("GET" to ::listSummaries)),
        Route("/v1/ai-handoffs/callback-candidates", handlers = mapOf("GET" to ::listCandidates)),
        Route("/v1/ai-handoffs/*", handlers = mapOf("PATCH" to ::updateHandoff)),
        Route("/v1/ai-handoffs/*/usage-events", handlers = mapOf("POST" to ::recordUsage)),
        Route("/v1/ai-handoffs/*/commands", handlers = mapOf("GET" to ::listCommands)),
        Route("/v1/ai-handoffs/*/commands/*", handlers = mapOf("PATCH" to ::updateCommand)),
        Route("/v1/ai-handoffs/*/callback-candidate", handlers = mapOf("PATCH" to ::ignoreCandidate)),
        Route("/v1/ai-handoffs/*/callback", handlers = mapOf("POST" to ::startCallback)),
    )

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val method = exchange.requestMethod.uppercase()
            val path = exchange.requestURI.path.trim('/').split('/')
            val (route, params) = routes.firstNotNullOfOrNull { route -> route.match(path)?.let { route to it } }
                ?: throw ApiError(404, "not_found", "No endpoint at ${exchange.requestURI.path}.")
            val handler = route.handlers[method] ?: run {
                exchange.responseHeaders.set("Allow", route.handlers.keys.joinToString())
                throw ApiError(405, "method_not_allowed", "$method is not allowed on ${exchange.requestURI.path}.")
            }
            val body = readJson(exchange)
            synchronized(lock) {
                val account = if (route.needsSession) authenticate(exchange) else null
                handler(Call(params, parseQuery(exchange.requestURI.rawQuery), body, account))
            }
        } catch (error: ApiError) {
            Reply(error.status, errorJson(error.error, error.message))
        } catch (error: Exception) {
            Reply(500, errorJson("internal_error", "The backend stand-in failed: $error"))
        }
        try {
            val bytes = reply.json.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun readJson(exchange: HttpExchange): JSONObject {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }
        return runCatching { JSONObject(text) }
            .getOrElse { throw ApiError(400, "invalid_json", "The request body is not a JSON object.") }
    }

    private fun parseQuery(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }

    private fun errorJson(error: String, message: String) = JSONObject().put("error", error).put("message", message)

    private fun authenticate(exchange: HttpExchange): AccountState {
        val header = exchange.requestHeaders.getFirst("Authorization").orEmpty().trim()
        val token = header.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim().orEmpty()
        if (token.isEmpty()) throw ApiError(401, "missing_session", "Sign in first: this request has no bearer token.")
        val session = sessions[token]
            ?: throw ApiError(401, "invalid_session", "This session is unknown or was signed out. Sign in again.")
        if (Instant.now().isAfter(session.expiresAt)) {
            sessions.remove(token)
            throw ApiError(401, "session_expired", "This session has expired. Sign in again.")
        }
        return accounts.getValue(session.username)
    }

    private fun account(username: String): AccountState =
        requireNotNull(accounts[username]) { "No reviewer account $username" }

    private fun ownedHandoff(call: Call, handoffId: String = call.params[0]): Handoff =
        handoffs[handoffId]?.takeIf { it.owner == call.account.reviewer.username }
            ?: throw ApiError(404, "handoff_not_found", "No AI handoff $handoffId on this account.")

    private fun limit(call: Call, default: Int): Int = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: default

    private fun spend(account: AccountState, cost: Int, what: String) {
        if (account.credits < cost) throw insufficientCredits("$what takes ${creditsText(cost)}", account)
        account.credits -= cost
    }

    private fun insufficientCredits(need: String, account: AccountState) =
        ApiError(402, "insufficient_credits", "$need; this account has ${creditsText(account.credits)}. Top up to continue.")

    private fun creditsText(count: Int) = if (count == 1) "1 credit" else "$count credits"

    private fun snapshot(account: AccountState): JSONObject {
        val reviewer = account.reviewer
        return json(
            "user" to json(
                "userId" to reviewer.userId, "email" to reviewer.email, "displayName" to reviewer.displayName,
                "photoUrl" to reviewer.photoUrl, "accountStatus" to reviewer.accountStatus, "isAdmin" to reviewer.isAdmin,
            ),
            "credits" to json("balance" to account.credits, "currency" to "credits"),
            "ai" to json(
                "canUseAi" to reviewer.canUseAi, "minimumCreditsToStart" to reviewer.minimumCreditsToStart,
                "creditsPerMinute" to reviewer.creditsPerMinute,
                "chargeOnlyWhenAiModeEnabled" to reviewer.chargeOnlyWhenAiModeEnabled,
            ),
            "voicemailRouting" to json(
                "mode" to reviewer.voicemailRoutingMode, "targetNumber" to reviewer.voicemailTargetNumber,
                "supportedCarriers" to JSONArray(reviewer.supportedCarriers), "fallbackMode" to reviewer.voicemailFallbackMode,
            ),
            // JSON null when the account has no background, which the app reads as "none".
            "incomingCallBackground" to account.background?.toJson(),
            "links" to json(
                "accountSetupUrl" to reviewer.accountSetupUrl, "topUpUrl" to reviewer.topUpUrl,
                "accountUrl" to reviewer.accountUrl, "adminUrl" to reviewer.adminUrl?.takeIf { reviewer.isAdmin },
            ),
        )
    }

    // Endpoints.

    private fun signInReviewer(call: Call): Reply {
        val account = accounts[call.body.text("username")]?.takeIf { it.reviewer.password == call.body.optString("password") }
            ?: throw ApiError(401, "invalid_credentials", "That reviewer username and password don't match an account.")
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        val expiresAt = Instant.now().plus(SESSION_LIFETIME)
        sessions[token] = Session(account.reviewer.username, expiresAt)
        return Reply(200, snapshot(account).put("sessionToken", token).put("expiresAt", expiresAt.toString()))
    }

    private fun signInGoogle(@Suppress("UNUSED_PARAMETER") call: Call): Reply =
        throw ApiError(401, "google_sign_in_unavailable", "This backend stand-in can't verify Google id tokens. Use reviewer sign-in.")

    private fun accountStatus(call: Call): Reply = Reply(200, snapshot(call.account))

    private fun generateBackground(call: Call): Reply {
        val prompt = call.body.text("prompt") ?: throw ApiError(400, "prompt_required", "Describe the app wallpaper first.")
        spend(call.account, BACKGROUND_CREDIT_COST, "Generating an app wallpaper")
        val background = StoredBackground(prompt, Instant.now())
        call.account.background = background
        val png = solidPng(BACKGROUND_WIDTH, BACKGROUND_HEIGHT, colourOf(prompt))
        val reply = json("imageBase64" to Base64.getEncoder().encodeToString(png), "incomingCallBackground" to background.toJson())
        return Reply(200, reply.put("remainingCredits", call.account.credits).put("message", "App wallpaper generated."))
    }

    private fun clearBackground(call: Call): Reply {
        call.account.background = null
        return Reply(200, json("message" to "App wallpaper cleared."))
    }

    private fun createHandoff(call: Call): Reply {
        val account = call.account
        val reviewer = account.reviewer
        val phoneNumber = call.body.text("phoneNumber")
            ?: throw ApiError(400, "phone_number_required", "A handoff needs the caller's phone number.")
        if (!reviewer.canUseAi) throw ApiError(403, "ai_not_enabled", "The AI is not enabled for this account.")
        // The app names the start cost it expects; the account's own settings may ask more.
        val needed = maxOf(reviewer.aiStartCreditCost, reviewer.minimumCreditsToStart, call.body.optInt("aiStartCreditCost", 0))
        if (account.credits < needed) throw insufficientCredits("Starting the AI needs ${creditsText(needed)}", account)
        spend(account, reviewer.aiStartCreditCost, "Starting the AI")
        val body = call.body
        val handoff = Handoff(
            owner = reviewer.username,
            phoneNumber = phoneNumber,
            contactName = body.text("contactName"),
            spamLabel = body.text("spamLabel") ?: "unknown",
            handoffMode = body.text("handoffMode") ?: "live_call",
            characterId = body.text("aiCharacterId"),
            sequence = ++sequence,
        ).apply { statusDetail = "Waiting for the AI line to answer." }
        handoffs[handoff.handoffId] = handoff
        val billing = json(
            "meteringSessionId" to handoff.meteringSessionId, "startCreditsCharged" to reviewer.aiStartCreditCost,
            "creditsPerMinute" to reviewer.creditsPerMinute,
            "chargeOnlyWhenAiModeEnabled" to reviewer.chargeOnlyWhenAiModeEnabled,
        )
        return Reply(
            201,
            json(
                "handoffId" to handoff.handoffId, "status" to handoff.status, "statusDetail" to handoff.statusDetail,
                "message" to "AI handoff created; ${creditsText(reviewer.aiStartCreditCost)} charged to start.",
                "remainingCredits" to account.credits, "billing" to billing,
                "telephonyTargetNumber" to reviewer.aiTelephonyNumber, "provider" to PROVIDER,
                "aiCharacterId" to handoff.aiCharacterId, "aiCharacterName" to handoff.aiCharacterName,
                "handoffMode" to handoff.handoffMode, "createdAt" to handoff.createdAt.toString(),
            ),
        )
    }

    private fun recordUsage(call: Call): Reply {
        val handoff = ownedHandoff(call)
        val account = call.account
        val body = call.body
        val meteringSessionId = body.text("meteringSessionId")
            ?: throw ApiError(400, "metering_session_required", "A usage event needs its meteringSessionId.")
        if (meteringSessionId != handoff.meteringSessionId) {
            throw ApiError(409, "unknown_metering_session", "$meteringSessionId is not the metering session of this handoff.")
        }
        val clientEventId = body.text("clientEventId")
            ?: throw ApiError(400, "client_event_id_required", "A usage event needs a clientEventId.")
        val elapsed = body.optInt("aiModeElapsedSeconds", -1)
        if (elapsed < 0) throw ApiError(400, "elapsed_seconds_required", "A usage event needs aiModeElapsedSeconds of 0 or more.")
        // A retried event (same clientEventId) is answered again but charged once.
        val duplicate = handoff.usageEvents.any { it.clientEventId == clientEventId }
        var chargedNow = 0
        if (!duplicate) {
            // Elapsed time only grows: a late, older event must not lower what is owed.
            handoff.aiModeElapsedSeconds = maxOf(handoff.aiModeElapsedSeconds, elapsed)
            val startedMinutes = (handoff.aiModeElapsedSeconds + 59) / 60
            val owed = startedMinutes * account.reviewer.creditsPerMinute - handoff.chargedCreditsTotal
            // The balance never goes below zero; what stays owed is charged by a later event.
            chargedNow = owed.coerceIn(0, maxOf(account.credits, 0))
            account.credits -= chargedNow
            handoff.chargedCreditsTotal += chargedNow
            val eventType = body.text("eventType") ?: "usage"
            handoff.usageEvents +=
                UsageEvent(clientEventId, eventType, meteringSessionId, elapsed, body.text("reason"), chargedNow, Instant.now())
            handoff.updatedAt = Instant.now()
        }
        val billing = json(
            "meteringSessionId" to meteringSessionId, "chargedCreditsTotal" to handoff.chargedCreditsTotal,
            "chargedNow" to chargedNow, "remainingCredits" to account.credits,
            "aiModeElapsedSeconds" to handoff.aiModeElapsedSeconds, "creditsPerMinute" to account.reviewer.creditsPerMinute,
        )
        return Reply(200, json("handoffId" to handoff.handoffId, "duplicate" to duplicate, "billing" to billing))
    }

    private fun updateHandoff(call: Call): Reply {
        val handoff = ownedHandoff(call)
        handoff.status = call.body.text("status") ?: throw ApiError(400, "status_required", "A handoff update needs a status.")
        // The old detail described the old status, so an update without one clears it.
        handoff.statusDetail = call.body.text("statusDetail")
        handoff.updatedAt = Instant.now()
        val fields = arrayOf("handoffId" to handoff.handoffId, "status" to handoff.status, "statusDetail" to handoff.statusDetail)
        return Reply(200, json(*fields, "updatedAt" to handoff.updatedAt.toString()))
    }

    private fun listCommands(call: Call): Reply {
        val wanted = call.query["status"]
        val commands = ownedHandoff(call).commands.filter { wanted == null || it.status == wanted }
        return Reply(200, json("commands" to JSONArray(commands.map { it.toJson() })))
    }

    private fun updateCommand(call: Call): Reply {
        val handoff = ownedHandoff(call)
        val index = handoff.commands.indexOfFirst { it.commandId == call.params[1] }
        if (index < 0) throw ApiError(404, "command_not_found", "No command ${call.params[1]} on handoff ${handoff.handoffId}.")
        val updated = handoff.commands[index].copy(
            status = call.body.text("status") ?: throw ApiError(400, "status_required", "A command update needs a status."),
            resultDetail = call.body.text("resultDetail"),
            updatedAt = Instant.now(),
        )
        handoff.commands[index] = updated
        return Reply(200, updated.toJson())
    }

    private fun accountHandoffs(call: Call) =
        handoffs.values.filter { it.owner == call.account.reviewer.username }.sortedWith(newestFirst)

    private fun listSummaries(call: Call): Reply {
        val summaries = accountHandoffs(call).take(limit(call, default = 20)).map { it.summaryJson() }
        return Reply(200, json("summaries" to JSONArray(summaries)))
    }

    private fun listCandidates(call: Call): Reply {
        val candidates = accountHandoffs(call)
            .filter { it.callbackCandidateNumber != null && it.callbackCandidateStatus == CANDIDATE_PENDING }
            .take(limit(call, default = 10))
            .map { it.candidateJson() }
        return Reply(200, json("candidates" to JSONArray(candidates)))
    }

    private fun candidateOf(call: Call, allowedStatuses: Set<String>): Handoff {
        val handoff = ownedHandoff(call)
        if (handoff.callbackCandidateNumber == null) {
            throw ApiError(404, "no_callback_candidate", "Handoff ${handoff.handoffId} has no callback candidate.")
        }
        if (handoff.callbackCandidateStatus !in allowedStatuses) {
            throw ApiError(409, "candidate_not_pending", "This callback candidate is already ${handoff.callbackCandidateStatus}.")
        }
        return handoff
    }

    private fun ignoreCandidate(call: Call): Reply {
        if (call.body.text("action") != "ignore") {
            throw ApiError(400, "unsupported_action", "The only callback-candidate action is \"ignore\".")
        }
        // Ignoring twice is harmless; ignoring one already called back is not.
        val handoff = candidateOf(call, setOf(CANDIDATE_PENDING, "ignored"))
        handoff.callbackCandidateStatus = "ignored"
        handoff.updatedAt = Instant.now()
        val fields = arrayOf("handoffId" to handoff.handoffId, "callbackCandidateStatus" to handoff.callbackCandidateStatus)
        return Reply(200, json(*fields, "message" to "Callback candidate ignored."))
    }

    private fun startCallback(call: Call): Reply {
        val source = candidateOf(call, setOf(CANDIDATE_PENDING))
        val account = call.account
        val reviewer = account.reviewer
        if (!reviewer.canUseAi) throw ApiError(403, "ai_not_enabled", "The AI is not enabled for this account.")
        spend(account, reviewer.callbackCreditCost, "An AI callback")
        val callback = Handoff(
            owner = reviewer.username,
            phoneNumber = checkNotNull(source.callbackCandidateNumber),
            contactName = source.contactName,
            spamLabel = source.spamLabel,
            handoffMode = "callback",
            characterId = call.body.text("aiCharacterId") ?: source.aiCharacterId,
            sequence = ++sequence,
            sourceHandoffId = source.handoffId,
        ).apply {
            status = "queued_for_telephony"
            statusDetail = "$aiCharacterName will call $phoneNumber back."
        }
        handoffs[callback.handoffId] = callback
        source.callbackCandidateStatus = "called_back"
        source.updatedAt = Instant.now()
        return Reply(
            201,
            json(
                "sourceHandoffId" to source.handoffId, "callbackHandoffId" to callback.handoffId,
                "status" to callback.status, "statusDetail" to callback.statusDetail,
                "message" to "AI callback started; ${creditsText(reviewer.callbackCreditCost)} charged.",
                "remainingCredits" to account.credits,
            ),
        )
    }

    companion object {
        private const val BACKGROUND_CREDIT_COST = 1
        private const val PROVIDER = "stand-in"
        private val SESSION_LIFETIME: Duration = Duration.ofHours(12)

        /** Starts from a seed file of handoffs, as the real server would hold from earlier calls. */
        fun fromSeedFile(port: Int = 0, reviewers: List<ReviewerAccount>, seedFile: File?): BackendStandIn =
            BackendStandIn(port, reviewers, seedFile?.readText())

        /** The 0xRRGGBB colour of the wallpaper that [prompt] yields. */
        fun colourForPrompt(prompt: String): Int = colourOf(prompt)
    }
}

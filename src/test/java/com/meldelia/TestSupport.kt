package com.meldelia

import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import stubs.backend.BackendStandIn
import stubs.backend.ReviewerAccount
import java.net.HttpURLConnection

/**
 * Starts the backend stand-in before the activity, points the app's backend_base_url at it and,
 * when asked, signs the reviewer in as an earlier run of the app would have.
 */
class BackendRule(
    private val signedIn: Boolean = false,
    private val seedHandoffsJson: String? = null,
    private val reviewer: ReviewerAccount = ReviewerAccount(
        username = REVIEWER,
        password = PASSWORD,
        email = "reviewer@example.test",
        credits = 5,
        voicemailTargetNumber = "+15550100200",
        accountUrl = "https://account.example.test/me",
        topUpUrl = "https://account.example.test/top-up",
    ),
) : ExternalResource() {
    lateinit var server: BackendStandIn
        private set

    val app: CallGuardApplication get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        allowPatchRequests()
        server = BackendStandIn(reviewers = listOf(reviewer), seedHandoffsJson = seedHandoffsJson).start()
        app.container.appPreferences.backendBaseUrl = server.baseUrl
        if (signedIn) {
            val exchange = app.container.accountRepository.signInWithReviewerCredentials(reviewer.username, reviewer.password)
            app.container.authRepository.saveSession(exchange.session)
            app.container.creditRepository.setCredits(exchange.accountSnapshot.creditBalance)
        }
    }

    override fun after() {
        server.stop()
    }

    companion object {
        const val REVIEWER = "demo-reviewer"
        const val PASSWORD = "REVIEWER_PASSWORD"

        /**
         * Android's HttpURLConnection sends PATCH; the JVM's, which Robolectric runs the app on,
         * refuses it. Its list of allowed methods is widened once, so the app's own PATCH calls
         * reach the stand-in unchanged.
         */
        fun allowPatchRequests() {
            val field = HttpURLConnection::class.java.getDeclaredField("methods")
            field.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            val methods = field.get(null) as Array<String>
            if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
        }
    }
}

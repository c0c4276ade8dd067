package com.meldelia

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.meldelia.data.auth.CallGuardApiException
import com.meldelia.telecom.ActiveCallManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Polls for up to 10 seconds until at least one node carries the text; waitUntil throws on
 * timeout, so a missing message fails the test.
 */
private fun AndroidComposeTestRule<*, DialerActivity>.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * Navigates by visible labels: the Settings tab first, then its "Account & credits" entry, and
 * both must be on screen when clicked.
 */
private fun AndroidComposeTestRule<*, DialerActivity>.openAccount() {
    onNodeWithText("Settings").performClick()
    onNodeWithText("Account & credits").performClick()
}

/** The account panel, from a signed-out start. The tall screen keeps the whole panel on it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AccountTest {
    @get:Rule(order = 0) val backend = BackendRule()

    // Credits stored by an earlier account, which a signed-out start must not show.
    @get:Rule(order = 1) val staleCredits = object : ExternalResource() {
        // Runs after BackendRule but before the activity exists, so 7 credits are already stored
        // when the panel first reads them.
        override fun before() = backend.app.container.creditRepository.setCredits(7)
    }

    @get:Rule(order = 2) val composeRule = createAndroidComposeRule<DialerActivity>()
    /**
     * A getter, so BackendRule.app is read on each access rather than when the test instance is
     * built.
     */
    private val app get() = backend.app

    @Test
    fun signedOutStartShowsNoCredits() {
        composeRule.openAccount()
        // The 7 seeded credits must not surface: both the screen and the repository report 0.
        composeRule.onNodeWithText("0 live credits").assertExists()
        assertEquals(0, app.container.creditRepository.getCredits())
    }

    @Test
    fun reviewerSignInShowsTheAccountAndItsCredits() {
        composeRule.openAccount()
        composeRule.onNodeWithText("Sign in with test account").performClick()
        composeRule.waitForText("Reviewer access connected.")
        composeRule.onNodeWithText("reviewer@example.test").assertExists()
        // The 5 comes from BackendRule's reviewer account and replaces the stale 7.
        composeRule.onNodeWithText("5 live credits").assertExists()
        assertTrue(app.container.authRepository.isSignedIn)
        assertEquals(5, app.container.creditRepository.getCredits())
    }

    @Test
    fun wrongCredentialsEndSignedOutWithTheServersMessage() {
        composeRule.openAccount()
        composeRule.onNodeWithText("Reviewer password").performTextReplacement("wrong")
        composeRule.onNodeWithText("Sign in with test account").performClick()
        composeRule.waitForText("That reviewer username and password don't match an account.")
        composeRule.onNodeWithText("Sign in before live testing").assertExists()
        assertFalse(app.container.authRepository.isSignedIn)
    }

    @Test
    fun googleSignInWithoutAnAccountClearsTheSyncFlagAndSaysWhy() {
        composeRule.openAccount()
        composeRule.onNodeWithText("Sign in with Google").performClick()
        // Exactly two nodes read "Signing in" while the Google attempt is pending.
        assertEquals(2, composeRule.onAllNodesWithText("Signing in").fetchSemanticsNodes().size)
        // The stand-in's sign-in screen answers with no account.
        val activity = shadowOf(composeRule.activity)
        // Completes the activity-for-result that the Google button started, with RESULT_CANCELED
        // and no data, so no account comes back.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        composeRule.waitForText("Google sign-in didn't return an account (10: Google sign-in isn't available in this build.).")
        // After the failure the button is usable again, so the user can retry.
        composeRule.onNodeWithText("Sign in with Google").assertIsEnabled()
        assertFalse(app.container.authRepository.isSignedIn)
    }
}

/** The account panel, from a start signed in by an earlier run. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SignedInAccountTest {
    /**
     * signedIn = true makes BackendRule sign in through the app's own repository and store the
     * session and 5 credits before the activity starts.
     */
    @get:Rule(order = 0) val backend = BackendRule(signedIn = true)

    // The server's balance moved since the app stored 5, so each refresh shows when it lands.
    @get:Rule(order = 1) val movedCredits = object : ExternalResource() {
        // The stored value is 5 and the server now holds 6, so a stored 6 proves that the start
        // refresh landed.
        override fun before() = backend.server.setCredits(BackendRule.REVIEWER, 6)
    }

    @get:Rule(order = 2) val composeRule = createAndroidComposeRule<DialerActivity>()
    private val app get() = backend.app

    // A server that answers every request with the reply set here, for shapes the stand-in never sends.
    @Volatile private var reply = 200 to "{}"
    /**
     * Port 0 lets the OS pick a free port, read back from crafted.address; the server starts when
     * the test instance is built, before any rule runs.
     */
    private val crafted = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A single context at "/" answers every path and method with the same reply.
        createContext("/") { exchange ->
            val bytes = reply.second.toByteArray()
            // The length sent is the byte count, not the character count, so multi-byte text
            // arrives whole.
            exchange.sendResponseHeaders(reply.first, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun stopCrafted() = crafted.stop(0)

    // Idling first runs what the refresh posted back to the main thread.
    private fun awaitStartRefresh() = composeRule.waitUntil(10_000) {
        composeRule.waitForIdle()
        // Returns once the stored credits equal the 6 that movedCredits set; otherwise it fails
        // after 10 seconds.
        app.container.creditRepository.getCredits() == 6
    }

    private fun useCraftedServer() {
        awaitStartRefresh()
        // From here on, every app request, including the refresh when Settings opens, goes to the
        // crafted server.
        app.container.appPreferences.backendBaseUrl = "http://127.0.0.1:${crafted.address.port}"
    }

    /** Opens the account panel once the start's refresh and the Settings tab's refresh have landed. */
    private fun openSettled() {
        awaitStartRefresh()
        // Moving the balance to 9 after the start refresh lets "9 live credits" prove that the
        // Settings-open refresh landed too.
        backend.server.setCredits(BackendRule.REVIEWER, 9)
        composeRule.openAccount()
        composeRule.waitForText("9 live credits")
    }

    @Test
    fun theAccountIsRefreshedAtStartAndWhenSettingsOpens() {
        openSettled()
        composeRule.onNodeWithText("reviewer@example.test").assertExists()
        assertEquals(9, app.container.creditRepository.getCredits())
    }

    @Test
    fun a401OnRefreshSignsOut() {
        awaitStartRefresh()
        backend.server.revokeAllSessions()
        composeRule.openAccount()
        composeRule.waitForText("Your CallGuard session expired. Sign in again.")
        composeRule.onNodeWithText("0 live credits").assertExists()
        assertFalse(app.container.authRepository.isSignedIn)
    }

    @Test
    fun signOutForgetsTheAccount() {
        openSettled()
        composeRule.onNodeWithText("Sign out").performClick()
        composeRule.onNodeWithText("Reviewer session ended.").assertExists()
        composeRule.onNodeWithText("0 live credits").assertExists()
        // The Account link goes away along with the account.
        composeRule.onNodeWithText("Account").assertDoesNotExist()
        assertFalse(app.container.authRepository.isSignedIn)
        assertEquals(0, app.container.creditRepository.getCredits())
        // ActiveCallManager's cached account snapshot is cleared as well, not just the
        // repositories.
        assertNull(ActiveCallManager.accountSnapshot)
    }

    @Test
    fun accountLinksOpenInTheBrowser() {
        openSettled()
        // The default reviewer is not an admin, so no Admin link is shown.
        composeRule.onNodeWithText("Admin").assertDoesNotExist()
        mapOf("Account" to "https://account.example.test/me", "Top up credits" to "https://account.example.test/top-up")
            .forEach { (label, url) ->
                composeRule.onNodeWithText(label).performClick()
                // Each click must start an ACTION_VIEW activity, and nextStartedActivity takes it
                // off the queue, so the next label's intent is read fresh.
                val intent = shadowOf(composeRule.activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
            }
    }

    @Test
    fun theAdminLinkNeedsAnAdminWithAnAdminUrl() {
        // Both bodies carry an adminUrl, so only isAdmin decides whether the link shows.
        fun account(email: String, admin: Boolean) =
            """{"user":{"userId":"u1","email":"$email","isAdmin":$admin},"links":{"adminUrl":"https://admin.example.test"}}"""
        useCraftedServer()
        // Set after the URL switch, so the refresh when Settings opens reads this non-admin body.
        reply = 200 to account("user@example.test", admin = false)
        composeRule.openAccount()
        composeRule.waitForText("user@example.test")
        composeRule.onNodeWithText("Admin").assertDoesNotExist()
        reply = 200 to account("admin@example.test", admin = true)
        // The manual refresh picks up the admin body set just above.
        composeRule.onNodeWithText("Refresh account").performClick()
        composeRule.waitForText("admin@example.test")
        composeRule.onNodeWithText("Admin").performClick()
        assertEquals("https://admin.example.test", shadowOf(composeRule.activity).nextStartedActivity.dataString)
    }

    @Test
    fun accountStatusParseAndErrorMessageRules() {
        useCraftedServer()
        // runCatching turns each failure into a value; reply is set before the fetch because the
        // crafted server reads it on each request.
        fun status(code: Int, body: String) =
            runCatching { reply = code to body; app.container.accountRepository.fetchAccountStatus("token") }
        fun failure(code: Int, body: String) = status(code, body).exceptionOrNull()!!.message
        // A missing userId and a blank email are each rejected with their own message.
        assertEquals("CallGuard account response is missing a user id.", failure(200, """{"user":{"email":"a@x.test"}}"""))
        assertEquals("CallGuard account response is missing an email.", failure(200, """{"user":{"userId":"u1","email":" "}}"""))
        // A blank link becomes null and blank carrier entries are dropped: ["att", "", " ",
        // "verizon"] yields [att, verizon].
        val snapshot = status(
            200,
            """{"user":{"userId":"u1","email":"a@x.test"},"links":{"accountUrl":" ","topUpUrl":"https://t.test"},""" +
                """"voicemailRouting":{"supportedCarriers":["att",""," ","verizon"]}}""",
        ).getOrThrow()
        assertNull(snapshot.links.accountUrl)
        assertEquals("https://t.test", snapshot.links.topUpUrl)
        assertEquals(listOf("att", "verizon"), snapshot.voicemailRouting!!.supportedCarriers)
        // On an error status the message field wins, a blank message falls back to error, and an
        // empty body gives the generic refresh message.
        assertEquals("m", failure(402, """{"message":"m","error":"e"}"""))
        assertEquals("e", failure(400, """{"message":" ","error":"e"}"""))
        assertEquals("Unable to refresh CallGuard account status.", failure(500, ""))
        // The HTTP status travels on CallGuardApiException as statusCode.
        assertEquals(403, (status(403, "{}").exceptionOrNull() as CallGuardApiException).statusCode)
    }
}

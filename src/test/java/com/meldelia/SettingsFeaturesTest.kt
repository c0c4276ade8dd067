/*
 * Drives Settings sections of DialerActivity against the backend BackendRule starts. It checks
 * that each choice reaches AppPreferences and, for App Wallpaper, the server's credits and stored
 * prompt. Wallpaper tests first sign in on the account panel, since generating needs a session and
 * a credit, then type a prompt; generate() waits for the run to end by watching the Generate label
 * come back. The checks test instead calls GenerateIncomingCallBackgroundAction directly with its
 * own state holders, changing one at a time.
 */
package com.meldelia

import android.app.Notification
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.colourOf

/** Settings ▸ Characters, Call Behavior and App Wallpaper. The tall screen keeps every section on it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SettingsFeaturesTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val composeRule = createAndroidComposeRule<DialerActivity>()
    private val app get() = backend.app
    private val prefs get() = app.container.appPreferences

    private fun click(text: String) = composeRule.onNodeWithText(text).performClick()

    private fun waitForText(text: String) =
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettings(section: String) {
        click("Settings")
        click(section)
    }

    /** Signs in on the account panel, then opens App Wallpaper and types the prompt. */
    private fun signInAndDescribe(prompt: String) {
        openSettings("Account & credits")
        click("Sign in with test account")
        // Waiting for this message makes sure the session and credits are stored before the
        // wallpaper steps.
        waitForText("Reviewer access connected.")
        click("App Wallpaper")
        composeRule.onNode(hasSetTextAction()).performTextReplacement(prompt)
    }

    /** Generates and waits for the run to end: the button's label is back once it has. */
    private fun generate() {
        click("Generate App Wallpaper (1 Credit)")
        waitForText("Generate App Wallpaper (1 Credit)")
        composeRule.onNodeWithText("Custom app wallpaper is active").assertExists()
    }

    @Test
    fun choosingACharacterPersistsIt() {
        openSettings("Characters")
        click("Character slot 2")
        // The second slot is stored as "slot-2".
        assertEquals("slot-2", prefs.selectedAiCharacterId)
    }

    @Test
    fun theAiAssistTogglePersists() {
        openSettings("Call Behavior")
        // The section's only toggle starts off, so one click turns it on.
        composeRule.onNode(isToggleable()).performClick().assertIsOn()
        assertTrue(prefs.aiAssistEnabled)
    }

    @Test
    fun generatingWithACreditStoresTheImageAndSpendsOneCredit() {
        signInAndDescribe("A quiet harbour at dawn")
        generate()
        composeRule.onNodeWithText("App wallpaper generated.").assertExists()
        // One credit is spent from the reviewer's 5, on both the app's balance and the server's.
        assertEquals(4, app.container.creditRepository.getCredits())
        assertEquals(4, backend.server.credits(BackendRule.REVIEWER))
        assertEquals("A quiet harbour at dawn", prefs.incomingCallBackgroundPrompt)
        // The stored file, which PhoneAppScreen draws behind the screens, is the server's image.
        val image = ImageIO.read(File(prefs.incomingCallBackgroundImagePath))
        // The alpha byte is masked off, leaving the 0xRRGGBB value the server derives from the
        // prompt.
        assertEquals(colourOf("A quiet harbour at dawn"), image.getRGB(0, 0) and 0xFFFFFF)
        // The foreground service was started for the run and stopped after it; started, it runs.
        val started = shadowOf(app).nextStartedService
        assertEquals(IncomingCallBackgroundGenerationForegroundService::class.java.name, started.component!!.className)
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
        // getServiceInfo throws when the service is not in the manifest, so this checks the
        // declaration.
        app.packageManager.getServiceInfo(started.component!!, 0)
        // Runs onCreate and onStartCommand on a fresh service built from the started intent, to
        // read its foreground notification.
        val service = Robolectric.buildService(IncomingCallBackgroundGenerationForegroundService::class.java, started)
            .create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Generating app wallpaper...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun eachCheckStopsGenerationWithItsMessage() {
        // The card disables Generate in each of these states, so the action is called as the card would.
        val email = mutableStateOf<String?>(null)
        val credits = mutableStateOf(0)
        val prompt = mutableStateOf(" ")
        val message = mutableStateOf("")
        // Arguments are positional; prompt, email, message and credits are the ones the steps
        // below change.
        val generate = GenerateIncomingCallBackgroundAction(
            CoroutineScope(Dispatchers.Main), prompt, email, message, credits, mutableStateOf(true), app, {},
            composeRule.activity, {}, mutableStateOf(""), mutableStateOf(null), mutableStateOf(null),
        )
        // Each step clears one cause, so the next call stops at the next check. The order is:
        // signed out, then no credit, then a prompt of one space counted as blank. Last comes a
        // run already in progress, which no step here changes.
        listOf(
            { } to "Sign in to use App Wallpaper.",
            { email.value = "reviewer@example.test" } to "You need at least 1 credit to generate an app wallpaper.",
            { credits.value = 1 } to "Describe the app wallpaper first.",
            { prompt.value = "Sea" } to "App wallpaper generation is already running.",
        ).forEach { (change, expected) ->
            change()
            generate()
            assertEquals(expected, message.value)
        }
        // No check let a run through, so no service was started.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun a401WhileGeneratingSignsOut() {
        signInAndDescribe("Sea")
        // Sessions are revoked after sign-in, so the generate request gets a 401 and the app signs
        // out.
        backend.server.revokeAllSessions()
        click("Generate App Wallpaper (1 Credit)")
        waitForText("This session is unknown or was signed out. Sign in again.")
        composeRule.onNodeWithText("Sign in to use App Wallpaper. Each image generation costs 1 credit.").assertExists()
        assertFalse(app.container.authRepository.isSignedIn)
        // Signing out also resets the app's credit count to 0.
        assertEquals(0, app.container.creditRepository.getCredits())
    }

    @Test
    fun removeClearsTheImagePromptAndPreferences() {
        signInAndDescribe("Sea")
        generate()
        // Read before removal, as removal empties the stored path.
        val image = File(prefs.incomingCallBackgroundImagePath)
        click("Remove App Wallpaper")
        waitForText("App wallpaper cleared.")
        composeRule.onNodeWithText("No app wallpaper yet").assertExists()
        assertFalse(image.exists())
        // All three are reset to empty strings, not null.
        assertEquals(listOf("", "", ""), prefs.run { listOf(incomingCallBackgroundPrompt, incomingCallBackgroundUpdatedAt, incomingCallBackgroundImagePath) })
        assertNull(backend.server.backgroundPrompt(BackendRule.REVIEWER))
    }

    @Test
    fun aPromptOver500CharactersIsNotTaken() {
        openSettings("App Wallpaper")
        val field = composeRule.onNode(hasSetTextAction())
        field.performTextReplacement("a".repeat(500))
        // The 501-character text is refused whole, not cut to 500, so the field and the stored
        // prompt keep the earlier 500.
        field.performTextReplacement("b".repeat(501))
        field.assert(hasText("a".repeat(500)))
        assertEquals("a".repeat(500), prefs.incomingCallBackgroundPrompt)
    }
}

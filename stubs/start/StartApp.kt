// The start command (see README): starts the backend stand-in on 127.0.0.1, points the app's
// backend_base_url at it, then starts the app under Robolectric as Android would — the
// CallGuardApplication, then DialerActivity from the launcher intent — and writes what the screen
// shows (its visible texts and a PNG) under target/start/. It adds nothing to the app.
package stubs.start

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meldelia.CallGuardApplication
import com.meldelia.DialerActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn
import stubs.backend.ReviewerAccount
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun start() {
        val backend = BackendStandIn(
            port = System.getProperty("backend.port", "0").toInt(),
            reviewers = listOf(
                ReviewerAccount(
                    username = System.getProperty("reviewer.username", "demo-reviewer"),
                    password = System.getProperty("reviewer.password", "REVIEWER_PASSWORD"),
                    email = "reviewer@example.test",
                ),
            ),
            seedHandoffsJson = System.getProperty("backend.handoffs")?.let { File(it).readText() },
        ).start()
        try {
            val app = ApplicationProvider.getApplicationContext<CallGuardApplication>()
            app.container.appPreferences.backendBaseUrl = backend.baseUrl
            val launcher = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, DialerActivity::class.java.name)
            ActivityScenario.launch<DialerActivity>(launcher).use { scenario ->
                composeRule.waitForIdle()
                val out = File("target/start").apply { mkdirs() }
                val texts = mutableListOf<String>()
                // The unmerged tree keeps each node's own texts; collectTexts walks it
                // depth-first, parent before children, and screen.txt keeps that order.
                collectTexts(composeRule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), texts)
                File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
                scenario.onActivity { activity -> File(out, "screen.png").outputStream().use { capture(activity).compress(Bitmap.CompressFormat.PNG, 100, it) } }
                println("Backend stand-in: ${backend.baseUrl}")
                println("Screen texts and PNG: ${out.absolutePath}")
                texts.forEach { println("  $it") }
            }
        } finally {
            // Runs even if the launch or capture throws.
            backend.stop()
        }
    }

    private fun collectTexts(node: SemanticsNode, into: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { into += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { into += "[$it]" }
        node.children.forEach { collectTexts(it, into) }
    }

    // PixelCopy works under Robolectric's native graphics; an idle main looper delivers its result.
    private fun capture(activity: DialerActivity): Bitmap {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        return bitmap
    }
}

/*
 * Builds one card in a lazy list that lets the user describe, generate and remove a custom app
 * wallpaper image. All state arrives through the constructor as fixed values, and invoke only
 * reads them to lay out a Material 3 surface styled by the look. Typed prompt text, generate
 * clicks and remove clicks leave only through the three callbacks, so the caller owns the real
 * state and must build a new item to show any change. The generate button is gated by sign-in,
 * credit count, a non-blank prompt and the in-progress flag.
 */
package com.meldelia

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.meldelia.ui.looks.CallGuardLook

/**
 * Every string parameter is treated as absent when blank, not only when empty, and liveCredits is
 * compared against a threshold of 1, so zero or negative counts both mean no credits.
 */
class SettingsCardItem(
    private val look: CallGuardLook,
    private val incomingCallBackgroundImagePath: String,
    private val incomingCallBackgroundPrompt: String,
    private val incomingCallBackgroundUpdatedAt: String,
    private val onIncomingCallBackgroundPromptChange: (String) -> Unit,
    private val incomingCallBackgroundStatusMessage: String?,
    private val isSignedIn: Boolean,
    private val liveCredits: Int,
    private val isIncomingCallBackgroundGenerationInProgress: Boolean,
    private val onGenerateIncomingCallBackground: () -> Unit,
    private val onClearIncomingCallBackground: () -> Unit
) {
    /**
     * As an operator, an instance is called like a function with the lazy item scope, and reads
     * only the values captured at construction.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Puts the item scope in receiver position so LazyItemScope extensions are available
        // anywhere inside the card.
        with(itemScope) {
                    Surface(
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.surface.copy(alpha = look.cardSurfaceAlpha),
                        tonalElevation = look.cardTonalElevation,
                        shadowElevation = look.cardShadowElevation,
                        // Border only drawn when the look asks for a visible outline
                        border = if (look.cardBorderAlpha > 0f) {
                            BorderStroke(
                                1.dp,
                                MaterialTheme.colorScheme.outline.copy(alpha = look.cardBorderAlpha)
                            )
                        } else {
                            null
                        }
                    ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // A whitespace-only image path counts as no wallpaper, so the title then
                        // reads as if nothing is set.
                        Text(
                            text = if (incomingCallBackgroundImagePath.isNotBlank()) {
                                "Custom app wallpaper is active"
                            } else {
                                "No app wallpaper yet"
                            },
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Echoes the current prompt or, when it is blank, shows a hint; the same
                        // prompt value also fills the text field below.
                        Text(
                            text = if (incomingCallBackgroundPrompt.isNotBlank()) {
                                "Prompt: $incomingCallBackgroundPrompt"
                            } else {
                                "Describe the image you want behind the app screens and incoming call UI."
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The timestamp string is shown verbatim with no parsing, and the row is
                        // hidden entirely when blank.
                        if (incomingCallBackgroundUpdatedAt.isNotBlank()) {
                            Text(
                                text = "Last generated: $incomingCallBackgroundUpdatedAt",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // The field is controlled: it always shows the constructor's prompt and
                        // only forwards edits, so typing has no visible effect until a new item
                        // with the updated prompt is composed.
                        TextField(
                            value = incomingCallBackgroundPrompt,
                            onValueChange = onIncomingCallBackgroundPromptChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("App Wallpaper Prompt") },
                            placeholder = { Text("A moonlit city skyline behind the dialer screens") },
                            minLines = 3,
                            maxLines = 5
                        )
                        // Shown only when the message is non-null and non-blank; its colour is
                        // error when signed in with fewer than 1 credit (liveCredits 0 gives
                        // error) and primary otherwise, including when signed out.
                        incomingCallBackgroundStatusMessage
                            ?.takeIf { it.isNotBlank() }
                            ?.let { message ->
                                Text(
                                    text = message,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (isSignedIn && liveCredits < 1) {
                                        MaterialTheme.colorScheme.error
                                    } else {
                                        MaterialTheme.colorScheme.primary
                                    },
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        // Signed-out takes precedence: a signed-out user with 0 credits sees only
                        // the sign-in hint, and the credit warning appears only once signed in.
                        if (!isSignedIn) {
                            Text(
                                text = "Sign in to use App Wallpaper. Each image generation costs 1 credit.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        } else if (liveCredits < 1) {
                            Text(
                                text = "You need at least 1 credit before you can generate an app wallpaper.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                                fontWeight = FontWeight.Medium
                            )
                        }
                        // All four conditions must hold; for example signed in, 3 credits, prompt
                        // "x" and no generation running enables it, while a blank prompt disables
                        // it whatever the credits.
                        Button(
                            onClick = onGenerateIncomingCallBackground,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = isSignedIn &&
                                liveCredits >= 1 &&
                                incomingCallBackgroundPrompt.isNotBlank() &&
                                !isIncomingCallBackgroundGenerationInProgress,
                            shape = CircleShape
                        ) {
                            // While generating, an 18dp spinner replaces the label; the button is
                            // also disabled in that state, so a second generation cannot be
                            // started from here.
                            if (isIncomingCallBackgroundGenerationInProgress) {
                                CircularProgressIndicator(
                                    modifier = Modifier
                                        .width(18.dp)
                                        .height(18.dp),
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Text("Generate App Wallpaper (1 Credit)")
                            }
                        }
                        // Enabled when either the prompt or the image path is non-blank; it checks
                        // neither sign-in nor the in-progress flag, so it stays usable while
                        // generating.
                        FilledTonalButton(
                            onClick = onClearIncomingCallBackground,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = incomingCallBackgroundPrompt.isNotBlank() || incomingCallBackgroundImagePath.isNotBlank(),
                            shape = CircleShape
                        ) {
                            Text("Remove App Wallpaper")
                        }
                    }
                    }
        }
    }
}

package com.meldelia.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.meldelia.AppWallpaper
import com.meldelia.CallGuardApplication
import com.meldelia.telecom.ActiveCallUiState
import com.meldelia.ui.looks.CallGuardLook

// The keys of the in-call keypad, row by row, as on the dialer.
private val DIALPAD_ROWS = listOf("123", "456", "789", "*0#")
private val END_CALL_COLOR = Color(0xFFD32F2F)
private val ANSWER_CALL_COLOR = Color(0xFF2E7D32)

/**
 * The active call: who and in what state, the controls, the keypad, the AI handoff and the
 * answer / decline or end buttons. The callbacks carry out what is asked; the screen holds only
 * whether the keypad shows.
 */
@Composable
internal fun ActiveCallScreen(
    uiState: ActiveCallUiState,
    aiAssistEnabled: Boolean,
    wallpaper: ImageBitmap?,
    onToggleMute: (Boolean) -> Unit,
    onToggleSpeaker: (Boolean) -> Unit,
    onBluetoothClick: () -> Unit,
    onDialpadTone: (Char) -> Unit,
    onMergeCalls: () -> Unit,
    onAddCall: () -> Unit,
    onVideoCall: () -> Unit,
    onToggleHold: () -> Unit,
    onEndCall: () -> Unit,
    onAnswer: () -> Unit,
    onReject: () -> Unit,
    onTransferToAi: () -> Unit,
) {
    val showDialpad = remember(ShowDialpadInitializer)
    val context = LocalContext.current
    val look = remember {
        CallGuardLook.fromId((context.applicationContext as CallGuardApplication).container.appPreferences.selectedUiLookId)
    }
    MaterialTheme(colorScheme = darkColorScheme()) {
        wallpaper?.let { AppWallpaper(it) }
        // Over a wallpaper the screen lets it show through, as the dialer's cards do.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.surface.copy(alpha = if (wallpaper == null) 1f else look.cardSurfaceAlpha),
        ) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = uiState.contactName ?: uiState.phoneNumber,
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center,
                )
                if (uiState.contactName != null) {
                    Text(text = uiState.phoneNumber, style = MaterialTheme.typography.bodyLarge)
                }
                Text(text = uiState.stateLabel, style = MaterialTheme.typography.bodyMedium)
                Spacer(modifier = Modifier.height(24.dp))
                if (uiState.isRinging) {
                    // Nothing else applies to a call that is not answered yet.
                    Row(horizontalArrangement = Arrangement.spacedBy(48.dp)) {
                        RoundCallActionButton("Decline", Icons.Rounded.CallEnd, END_CALL_COLOR, onReject)
                        RoundCallActionButton("Answer", Icons.Rounded.Call, ANSWER_CALL_COLOR, onAnswer)
                    }
                } else {
                    if (showDialpad.value) {
                        CallDialpad(onDialpadTone)
                    }
                    Row {
                        MuteCallButton(uiState, onToggleMute)
                        SpeakerCallButton(uiState, onToggleSpeaker)
                        BluetoothCallButton(uiState, onBluetoothClick)
                    }
                    Row {
                        KeypadCallButton(uiState, showDialpad)
                        MergeOrAddCallButton(uiState, onMergeCalls, onAddCall)
                        VideoCallButton(uiState, onVideoCall)
                    }
                    NativeCallControlButton(
                        label = if (uiState.isOnHold) "Resume" else "Hold",
                        icon = if (uiState.isOnHold) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
                        isActive = uiState.isOnHold,
                        isEnabled = uiState.canHold,
                        onClick = onToggleHold,
                    )
                    AiHandoffSection(uiState, aiAssistEnabled, onTransferToAi)
                    Spacer(modifier = Modifier.height(24.dp))
                    RoundCallActionButton("End call", Icons.Rounded.CallEnd, END_CALL_COLOR, onEndCall)
                }
            }
        }
    }
}

/**
 * "Transfer to AI" while the account can pay for it, else the low-credit warning; once a handoff
 * exists, its status instead. Hidden entirely with AI assist off.
 */
@Composable
private fun AiHandoffSection(
    uiState: ActiveCallUiState,
    aiAssistEnabled: Boolean,
    onTransferToAi: () -> Unit,
) {
    if (!aiAssistEnabled) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when {
            uiState.aiHandoffStatus != null -> Text(text = "AI handoff: ${uiState.aiHandoffStatus}")
            uiState.isAiAvailable -> Button(
                onClick = onTransferToAi,
                enabled = uiState.canDisconnect && !uiState.isAiHandoffPending,
            ) {
                Text(text = "Transfer to AI")
            }
            uiState.showLowCreditWarning -> Text(
                text = "Not enough credits for the AI (${uiState.aiRemainingCredits} left).",
                color = MaterialTheme.colorScheme.error,
            )
        }
        uiState.aiHandoffMessage?.let { message ->
            Text(text = message, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
    }
}

@Composable
private fun CallDialpad(onDialpadTone: (Char) -> Unit) {
    Column(modifier = Modifier.padding(bottom = 16.dp)) {
        DIALPAD_ROWS.forEach { keys ->
            Row {
                keys.forEach { digit ->
                    Row(
                        modifier = Modifier
                            .size(width = 80.dp, height = 56.dp)
                            .clickable(onClick = DialpadToneAction(onDialpadTone, digit)),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        DialpadKeyLabel(digit)
                    }
                }
            }
        }
    }
}

/** A labelled in-call control; the label belongs to the clickable, so it names the button. */
@Composable
internal fun NativeCallControlButton(
    label: String,
    icon: ImageVector,
    isEnabled: Boolean,
    onClick: () -> Unit,
    isActive: Boolean = false,
) {
    Column(
        modifier = Modifier
            .width(88.dp)
            .clickable(enabled = isEnabled, role = Role.Button, onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CallControlIcon(icon = icon, contentDescription = null, isActive = isActive, isEnabled = isEnabled)
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = contentColor(isEnabled),
        )
    }
}

/** An in-call control shown by its symbol alone; the description names it for accessibility. */
@Composable
internal fun SymbolCallControlButton(
    icon: ImageVector,
    contentDescription: String,
    isEnabled: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .width(88.dp)
            .clickable(enabled = isEnabled, role = Role.Button, onClick = onClick)
            .padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        CallControlIcon(icon = icon, contentDescription = contentDescription, isActive = false, isEnabled = isEnabled)
    }
}

@Composable
private fun CallControlIcon(
    icon: ImageVector,
    contentDescription: String?,
    isActive: Boolean,
    isEnabled: Boolean,
) {
    // An active control (muted, on speaker...) is filled, so its state reads at a glance.
    val background = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    val tint = if (isActive) MaterialTheme.colorScheme.onPrimary else contentColor(isEnabled)
    Surface(shape = CircleShape, color = background, modifier = Modifier.size(56.dp)) {
        Box(contentAlignment = Alignment.Center) {
            Icon(imageVector = icon, contentDescription = contentDescription, tint = tint)
        }
    }
}

@Composable
private fun contentColor(isEnabled: Boolean): Color =
    if (isEnabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)

@Composable
private fun RoundCallActionButton(
    label: String,
    icon: ImageVector,
    color: Color,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(shape = CircleShape, color = color, modifier = Modifier.size(64.dp)) {
            Box(contentAlignment = Alignment.Center) {
                Icon(imageVector = icon, contentDescription = null, tint = Color.White)
            }
        }
        Text(text = label, style = MaterialTheme.typography.labelMedium)
    }
}

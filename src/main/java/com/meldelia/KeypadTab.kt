/*
 * Lays out the keypad tab as a scrollable column: the dialed number, rows of three round keys
 * built from DialPadKey.all, and an action row. Keys and buttons only report through the
 * callbacks. The shown number comes solely from dialedNumber, so a keypress appears only after the
 * caller updates it.
 */
package com.meldelia

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Backspace
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The dialed number over a 4×3 keypad, with add-contact, call and backspace below.
 */
// combinedClickable, for the long press on 0, is still experimental in this Compose release.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun KeypadTab(
    dialedNumber: String,
    onDial: (String) -> Unit,
    onBackspace: () -> Unit,
    onCall: () -> Unit,
    onAddContact: () -> Unit,
) {
    // Padding comes after verticalScroll, so it scrolls with the content.
    Column(
        // Scrolls on screens too short for the whole keypad.
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Tagged dialed_number so tests can find it.
        Text(
            text = dialedNumber,
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.padding(vertical = 12.dp).testTag("dialed_number"),
        )
        // chunked(3) splits the keys into rows of three in list order; 12 keys give four rows, and
        // a count not divisible by three leaves a shorter last row.
        DialPadKey.all.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // Each key is a 72 dp circle; clip comes before combinedClickable so the press
                // ripple stays inside the circle. A tap runs a DialPadDigitClick built from onDial
                // and the key. Only the key whose digit is "0" gets a long-press handler, which
                // passes its letters to onDial; every other key gets null.
                row.forEach { key ->
                    Surface(
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.secondaryContainer,
                        modifier = Modifier.size(72.dp).clip(CircleShape).combinedClickable(
                            onClick = DialPadDigitClick(onDial, key),
                            // A long press on 0 types the "+" printed under it, for international numbers.
                            onLongClick = if (key.digit == "0") { { onDial(key.letters) } } else null,
                        ).testTag("key_${key.digit}"),
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                            Text(key.digit, style = MaterialTheme.typography.headlineSmall)
                            // Keys with empty letters show the digit alone.
                            if (key.letters.isNotEmpty()) {
                                Text(key.letters, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // Add contact and Call need a non-blank number, so whitespace alone disables them,
            // while Backspace needs only a non-empty one and can still erase it.
            TextButton(onClick = onAddContact, enabled = dialedNumber.isNotBlank()) {
                Text("Add contact")
            }
            FilledIconButton(onClick = onCall, enabled = dialedNumber.isNotBlank(), modifier = Modifier.size(64.dp)) {
                Icon(Icons.Rounded.Call, contentDescription = "Call")
            }
            IconButton(onClick = onBackspace, enabled = dialedNumber.isNotEmpty()) {
                Icon(Icons.AutoMirrored.Rounded.Backspace, contentDescription = "Backspace")
            }
        }
    }
}

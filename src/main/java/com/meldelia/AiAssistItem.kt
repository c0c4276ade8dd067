/*
 * Adds one lazy-list row with a toggle for showing AI handoff actions, passing each change
 * straight to the caller's callback.
 */
package com.meldelia

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.AiAssistItem(
    aiAssistEnabled: Boolean,
    onToggleAiAssist: (Boolean) -> Unit
) {
    item {
        // The checked state is read from aiAssistEnabled on each composition rather than kept
        // here.
        SettingToggleRow(
            title = "Show AI handoff actions",
            description = "Keeps the transfer-to-AI button visible on the active call screen.",
            checked = aiAssistEnabled,
            onCheckedChange = onToggleAiAssist
        )
    }
}

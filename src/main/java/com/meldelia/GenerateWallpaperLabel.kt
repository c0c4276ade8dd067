/*
 * Renders the wallpaper button's label, with the flag captured at construction choosing between
 * the in-progress and idle wording.
 */
package com.meldelia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class GenerateWallpaperLabel(
    private val isIncomingCallBackgroundGenerationInProgress: Boolean,
) {
        @Composable
        operator fun invoke(rowScope: RowScope) {
            // The flag is a constructor value, so a changed state needs a new instance.
            Text(
                text = if (isIncomingCallBackgroundGenerationInProgress) "Generating app wallpaper…" else "Generate app wallpaper",
            )
        }
    }

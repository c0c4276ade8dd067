package com.meldelia.ui.looks

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * How the settings cards sit over the app wallpaper. AppPreferences.selectedUiLookId names the look.
 */
data class CallGuardLook(
    val id: String,
    val cardSurfaceAlpha: Float,
    val cardTonalElevation: Dp,
    val cardShadowElevation: Dp,
    val cardBorderAlpha: Float,
) {
    companion object {
        // Cards let the wallpaper show through, with a thin outline to keep their edges readable.
        val Translucent = CallGuardLook(
            id = "translucent",
            cardSurfaceAlpha = 0.82f,
            cardTonalElevation = 2.dp,
            cardShadowElevation = 0.dp,
            cardBorderAlpha = 0.24f,
        )

        /**
         * An unknown id falls back to the translucent look, the default.
         */
        fun fromId(id: String): CallGuardLook = listOf(Translucent).firstOrNull { it.id == id } ?: Translucent
    }
}

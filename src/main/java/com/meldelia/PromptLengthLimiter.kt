package com.meldelia

// Drops edits that would make the wallpaper prompt longer than 500 characters.
internal class PromptLengthLimiter(
    private val onIncomingCallBackgroundPromptChange: (String) -> Unit,
) : Function1<String, Unit> {
        override fun invoke(value: String) {
            // The whole edit is dropped, not truncated. A 501-character paste keeps the previous
            // text, and exactly 500 passes.
            if (value.length > 500) {
                return
            }
            onIncomingCallBackgroundPromptChange(value)
        }
    }

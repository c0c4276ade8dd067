package com.meldelia

import androidx.compose.runtime.MutableState

internal suspend fun refreshOnTabSelected(
    app: CallGuardApplication,
    refreshLiveAccount: (refreshTokenFirst: Boolean) -> Unit,
    refreshRecentSummaries: () -> Unit,
    selectedTab: MutableState<PhoneTab>,
) {
    // Network refreshes happen only when signed in. Settings refreshes the account without
    // renewing the token first.
    if (selectedTab.value == PhoneTab.SETTINGS && app.container.authRepository.isSignedIn) {
        refreshLiveAccount(false)
    }
    if (selectedTab.value == PhoneTab.RECENTS && app.container.authRepository.isSignedIn) {
        refreshRecentSummaries()
    }
}

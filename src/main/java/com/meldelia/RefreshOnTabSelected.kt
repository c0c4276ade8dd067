package com.meldelia

import androidx.compose.runtime.MutableState

internal suspend fun refreshOnTabSelected(
    app: CallGuardApplication,
    refreshLiveAccount: (showMessage: Boolean) -> Unit,
    refreshRecentSummaries: () -> Unit,
    selectedTab: MutableState<PhoneTab>,
) {
    // Network refreshes happen only when signed in. Settings refreshes the account without
    // showing a message if that fails.
    if (selectedTab.value == PhoneTab.SETTINGS && app.container.authRepository.isSignedIn) {
        refreshLiveAccount(false)
    }
    if (selectedTab.value == PhoneTab.RECENTS && app.container.authRepository.isSignedIn) {
        refreshRecentSummaries()
    }
}

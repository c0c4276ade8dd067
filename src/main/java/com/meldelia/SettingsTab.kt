/*
 * Builds the settings screen as one lazy list of six accordion sections in a fixed order: account,
 * carrier, characters, background, permissions and call behavior. A single remembered string holds
 * the id of the open section. Each section's content is emitted only when that id matches, so at
 * most one section shows content at a time. Header rows receive either the state holder or a
 * lambda that routes through toggleSection. Every action and flag comes from the caller, and this
 * composable keeps no other state.
 */
package com.meldelia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldelia.data.character.CallGuardAiCharacter
import com.meldelia.ui.looks.CallGuardLook

/**
 * The settings accordion: one section open at a time, each header followed by its content when it
 * is the open one.
 */
@Composable
internal fun SettingsTab(
    look: CallGuardLook,
    isSignedIn: Boolean,
    signedInEmail: String?,
    accountStatusMessage: String?,
    liveCredits: Int,
    hasAccountPortalUrl: Boolean,
    onOpenAccountPortal: () -> Unit,
    hasTopUpPortalUrl: Boolean,
    onOpenTopUpPortal: () -> Unit,
    hasAdminAccess: Boolean,
    onOpenAdminPage: () -> Unit,
    isAccountSyncInProgress: Boolean,
    onSignOut: () -> Unit,
    onRefreshAccount: () -> Unit,
    reviewerUsername: String,
    onReviewerUsernameChange: (String) -> Unit,
    reviewerPassword: String,
    onReviewerPasswordChange: (String) -> Unit,
    onReviewerTestSignIn: () -> Unit,
    onGoogleSignInClick: () -> Unit,
    voicemailCard: SettingsLookCardItem,
    hasVerifiedAiVoicemailSetup: Boolean,
    selectedAiCharacter: CallGuardAiCharacter,
    aiCharacterOptions: List<CallGuardAiCharacter>,
    onAiCharacterChange: (CallGuardAiCharacter) -> Unit,
    wallpaperCard: SettingsCardItem,
    isDefaultDialerRoleGranted: Boolean,
    isCallScreeningRoleGranted: Boolean,
    isContactsPermissionGranted: Boolean,
    isNotificationsPermissionGranted: Boolean,
    isCallPhonePermissionGranted: Boolean,
    onMakeDefaultDialer: () -> Unit,
    onEnableCallScreening: () -> Unit,
    onRequestContactsPermission: () -> Unit,
    onRequestNotificationsPermission: () -> Unit,
    onRequestCallPhonePermission: () -> Unit,
    aiAssistEnabled: Boolean,
    onAiAssistEnabledChange: (Boolean) -> Unit,
) {
    // The value starts as null, so every section is closed on first display. Plain remember drops
    // the choice when the activity is recreated.
    val expandedSectionId = remember { mutableStateOf<String?>(null) }
    // The value is read once, so every check below compares against the same id. The read also
    // makes this composable recompose when the open section changes.
    val expanded = expandedSectionId.value
    LazyColumn(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        // The account header row is always emitted, and it gets the state holder itself rather
        // than the current value.
        item { SettingsAccountItem(expandedSectionId)(this) }
        if (expanded == SettingsAccordionSection.ACCOUNT.id) {
            item {
                Column {
                    // The account content shares one item with the refresh button, so both appear
                    // and disappear together.
                    SettingsAccountItem(
                        isSignedIn = isSignedIn,
                        signedInEmail = signedInEmail,
                        accountStatusMessage = accountStatusMessage,
                        liveCredits = liveCredits,
                        canOpenAccountPage = hasAccountPortalUrl,
                        onOpenAccountPage = onOpenAccountPortal,
                        canOpenTopUpPage = hasTopUpPortalUrl,
                        onOpenTopUpPage = onOpenTopUpPortal,
                        hasAdminAccess = hasAdminAccess,
                        onOpenAdminPage = onOpenAdminPage,
                        isAccountSyncInProgress = isAccountSyncInProgress,
                        onSignOut = onSignOut,
                        reviewerUsername = reviewerUsername,
                        onReviewerUsernameChange = onReviewerUsernameChange,
                        reviewerPassword = reviewerPassword,
                        onReviewerPasswordChange = onReviewerPasswordChange,
                        onSignInAsReviewer = onReviewerTestSignIn,
                        onSignInWithGoogle = onGoogleSignInClick,
                    )
                    if (isSignedIn) {
                        // Shown only when signed in, and disabled while isAccountSyncInProgress is
                        // true, so no second refresh can be started from here during a sync.
                        TextButton(onClick = onRefreshAccount, enabled = !isAccountSyncInProgress) {
                            Text("Refresh account")
                        }
                    }
                }
            }
        }
        // Called directly in the list scope rather than inside item. It receives the current open
        // id plus a lambda that toggles through the shared state.
        SettingsCarrierItem(
            expandedSectionId = expanded,
            hasVerifiedAiVoicemailSetup = hasVerifiedAiVoicemailSetup,
            toggleSection = { section -> toggleSection(expandedSectionId, section) },
        )
        if (expanded == SettingsAccordionSection.CARRIER.id) {
            item { voicemailCard(this) }
        }
        item { SettingsCharactersItem(expandedSectionId)(this) }
        if (expanded == SettingsAccordionSection.CHARACTERS.id) {
            // Resolves each index to a key through CharacterIdSelector. Stable keys let the list
            // keep row identity when the options change. Two characters sharing an id would make
            // LazyColumn reject the duplicate key.
            val characterKey = SettingsItemsKeyLookup({ item -> CharacterIdSelector(item as CallGuardAiCharacter) }, aiCharacterOptions)
            items(
                count = aiCharacterOptions.size,
                // Every character has an id, so the key is never null.
                key = { index -> characterKey(index)!! },
                contentType = SettingsItemsContentTypeLookup(SettingsItemsDefaultContentType, aiCharacterOptions),
            ) { index ->
                val character = aiCharacterOptions[index]
                // The whole row is the tap target, and tapping it calls onAiCharacterChange with
                // this row's character.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = SettingsSelectCharacter(onAiCharacterChange, character))
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null, so taps go only to the row. Selection is matched by id, so
                    // a different object with the selected id still shows as checked.
                    RadioButton(selected = character.id == selectedAiCharacter.id, onClick = null)
                    Column {
                        Text(character.name, style = MaterialTheme.typography.titleSmall)
                        Text(
                            text = character.description,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        item { SettingsBackgroundItem(expandedSectionId)(this) }
        if (expanded == SettingsAccordionSection.BACKGROUND.id) {
            item { wallpaperCard(this) }
        }
        item { SetupPermissionsItem(expandedSectionId)(this) }
        if (expanded == SettingsAccordionSection.PERMISSIONS.id) {
            // Only the first permission entry is wrapped in item here. The other four are called
            // directly in the list scope, each with its granted flag and request action.
            item { DefaultPhoneAppItem(isDefaultDialerRoleGranted, onMakeDefaultDialer)(this) }
            CallScreeningItem(isCallScreeningRoleGranted, onEnableCallScreening)
            ContactsItem(isContactsPermissionGranted, onRequestContactsPermission)
            NotificationsItem(isNotificationsPermissionGranted, onRequestNotificationsPermission)
            PhoneCallsItem(isCallPhonePermissionGranted, onRequestCallPhonePermission)
        }
        // Unlike the other headers, this one is called directly with the state holder and has no
        // item wrapper.
        CallBehaviorItem(expandedSectionId)
        if (expanded == SettingsAccordionSection.BEHAVIOR.id) {
            AiAssistItem(aiAssistEnabled, onAiAssistEnabledChange)
        }
    }
}

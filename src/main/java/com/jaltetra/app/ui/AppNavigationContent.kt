/*
 * Shows the app navigation for the tab held in a shared state and writes each tapped tab back into
 * it. Choosing Files also bumps a shared refresh counter, so opening that tab prompts a library
 * reload.
 */
package com.jaltetra.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun AppNavigationContent(
    selectedTab: MutableState<AppTab>,
    mediaRefreshVersion: MutableIntState
) {
    AppNavigation(
        selectedTab = selectedTab.value,
        onTabSelected = remember(selectedTab) {
            { tab: AppTab ->
                selectedTab.value = tab
                // Opening the files tab triggers a library reload.
                if (tab == AppTab.Files) {
                    // This runs on every Files selection, even when Files is already selected, so
                    // each tap counts as a new reload request.
                    mediaRefreshVersion.intValue += 1
                }
            }
        }
    )
}

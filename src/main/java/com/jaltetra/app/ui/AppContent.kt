/*
 * Picks the screen for the selected tab and cross-fades between screens over 160 ms. It connects
 * each screen to state holders owned by the caller. Screens read the current values and report
 * changes through callbacks that write back into those holders. Report drafts and watermark
 * settings are also saved whenever they change. The reports tab reuses photos from the already
 * loaded media library and does not run a query of its own.
 */
package com.jaltetra.app.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jaltetra.app.media.InspectionReportDraft
import com.jaltetra.app.media.InspectionReportRepository
import com.jaltetra.app.media.LibraryMediaItem
import com.jaltetra.app.media.LibraryMediaType
import com.jaltetra.app.media.MediaLibrary
import com.jaltetra.app.media.WatermarkConfig
import com.jaltetra.app.media.WatermarkSettingsStore
import com.jaltetra.app.usb.UsbProbeState

@Composable
internal fun AppContent(
    padding: PaddingValues,
    selectedTab: MutableState<AppTab>,
    usbProbeState: UsbProbeState,
    onConnectUsb: () -> Unit,
    showDisconnectTest: Boolean,
    onDisconnectTest: () -> Unit,
    mediaLibrary: MediaLibrary,
    mediaGridState: LazyGridState,
    reportRepository: InspectionReportRepository,
    watermarkSettings: WatermarkSettingsStore,
    mediaLibraryState: MutableState<MediaLibraryState>,
    isMediaLibraryRefreshing: MutableState<Boolean>,
    mediaRefreshVersion: MutableIntState,
    viewedMedia: MutableState<LibraryMediaItem?>,
    reportDraft: MutableState<InspectionReportDraft>,
    watermarkConfig: MutableState<WatermarkConfig>
) {
    // Crossfade is keyed on the tab value, so both the old and new tab bodies are composed while
    // the fade runs.
    Crossfade(
        targetState = selectedTab.value,
        animationSpec = tween(durationMillis = 160),
        label = "主页面切换"
    ) { tab ->
        when (tab) {
            // The camera tab passes the USB probe state and its callbacks straight through to the
            // disconnected screen.
            AppTab.Camera -> DisconnectedScreen(
                padding = padding,
                usbProbeState = usbProbeState,
                onConnectUsb = onConnectUsb,
                showDisconnectTest = showDisconnectTest,
                onDisconnectTest = onDisconnectTest
            )
            AppTab.Files -> {
                // These callbacks use an unkeyed remember, so each is created once while this
                // branch stays composed. A refresh bumps the same counter that selecting the Files
                // tab bumps. Asking to connect USB only switches to the camera tab.
                FilesScreen(
                    padding = padding,
                    mediaLibrary = mediaLibrary,
                    libraryState = mediaLibraryState.value,
                    isLoading = isMediaLibraryRefreshing.value,
                    gridState = mediaGridState,
                    onRefresh = remember { { mediaRefreshVersion.intValue += 1 } },
                    onConnectUsb = remember(selectedTab) { { selectedTab.value = AppTab.Camera } },
                    onViewMedia = remember {
                        { item: LibraryMediaItem ->
                            viewedMedia.value = item
                        }
                    }
                )
            }
            // When the library is not in the Loaded state, the list is empty. For example, a
            // Loaded state with five items, two of them photos, passes just those two.
            AppTab.Reports -> InspectionReportScreen(
                padding = padding,
                report = reportDraft.value,
                photos = (mediaLibraryState.value as? MediaLibraryState.Loaded)
                    ?.items
                    ?.filter { it.type == LibraryMediaType.Photo }
                    ?: emptyList(),
                mediaLibrary = mediaLibrary,
                reportRepository = reportRepository,
                onReportChange = remember(reportRepository) {
                    { updatedReport: InspectionReportDraft ->
                        reportDraft.value = updatedReport
                        // The in-memory draft is replaced before saving, so the screen shows the
                        // edit whatever the save does. Every single change is written as a draft.
                        reportRepository.saveDraft(updatedReport)
                    }
                }
            )
            // Watermark edits are normalized before they are stored anywhere.
            AppTab.Settings -> SettingsScreen(
                padding = padding,
                watermarkConfig = watermarkConfig.value,
                onWatermarkChange = remember(watermarkSettings) {
                    { updatedConfig: WatermarkConfig ->
                        watermarkConfig.value = updatedConfig.normalized()
                        // This reads back the normalized value from the holder, so the saved
                        // config always matches the one on screen rather than the raw input.
                        watermarkSettings.save(watermarkConfig.value)
                    }
                }
            )
        }
    }
}

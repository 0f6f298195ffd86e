/*
 * The app shell: a Scaffold with the four tabs in a navigation bar and AppContent for the body.
 * It owns the state that the tabs share (selected tab, media library state and its refresh
 * counter, the viewed media item, the report draft and the watermark settings) and the stores
 * behind them. The media library reloads whenever the refresh counter changes, which closing the
 * live preview also bumps. A viewed item opens the media viewer, and a Previewing state shows the
 * live preview over the tabs.
 */
package com.jaltetra.app.ui

import android.view.Surface
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.jaltetra.app.ai.AiPhotoStackMode
import com.jaltetra.app.media.InspectionReportRepository
import com.jaltetra.app.media.LibraryMediaItem
import com.jaltetra.app.media.MediaLibrary
import com.jaltetra.app.media.WatermarkSettingsStore
import com.jaltetra.app.usb.UsbProbeState
import com.jaltetra.app.usb.UvcStreamProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

@Composable
fun JalteTraApp(
    state: UsbProbeState,
    onConnectUsb: () -> Unit,
    developerToolsEnabled: Boolean,
    onRefreshDeviceQuirks: () -> Unit,
    onClosePreview: () -> Unit,
    onPreviewSurfaceChanged: (Surface?) -> Unit,
    onCapturePhoto: () -> Unit,
    onToggleVideoRecording: () -> Unit,
    onToggleFreezeFrame: () -> Unit,
    onSaveEditedFreeze: (ByteArray, Int, Int) -> Unit,
    onTogglePreviewEnhancement: () -> Unit,
    onSelectAiPhotoStackMode: (AiPhotoStackMode) -> Unit,
    onSetPreviewControl: (Int, Int) -> Unit,
    onSwitchPreviewProfile: (UvcStreamProfile) -> Unit,
) {
    val context = LocalContext.current
    val mediaLibrary = remember { MediaLibrary(context.applicationContext) }
    val reportRepository = remember { InspectionReportRepository(context.applicationContext) }
    val watermarkSettings = remember { WatermarkSettingsStore(context.applicationContext) }
    val selectedTab = remember { mutableStateOf(AppTab.Camera) }
    val mediaLibraryState = remember { mutableStateOf<MediaLibraryState>(MediaLibraryState.Loading) }
    val isMediaLibraryRefreshing = remember { mutableStateOf(false) }
    val mediaRefreshVersion = remember { mutableIntStateOf(0) }
    val viewedMedia = remember { mutableStateOf<LibraryMediaItem?>(null) }
    val reportDraft = remember { mutableStateOf(reportRepository.loadDraft()) }
    val watermarkConfig = remember { mutableStateOf(watermarkSettings.load()) }
    val mediaGridState = rememberLazyGridState()

    LaunchedEffect(mediaRefreshVersion.intValue) {
        isMediaLibraryRefreshing.value = true
        mediaLibraryState.value = runCatching { withContext(Dispatchers.IO, mediaLibraryQuery(mediaLibrary)) }
            // runCatching also catches the cancellation of a load that a newer one replaced, which
            // then stops here rather than overwrite the newer result.
            .also { ensureActive() }
            .fold(
                onSuccess = { MediaLibraryState.Loaded(it) },
                onFailure = { MediaLibraryState.Failed(it.message ?: "无法读取媒体库") },
            )
        isMediaLibraryRefreshing.value = false
    }

    val viewed = viewedMedia.value
    when {
        state is UsbProbeState.Previewing -> {
            // Photos, videos and edited frames are saved only while previewing, so the library
            // reloads when the live preview closes.
            DisposableEffect(Unit) { onDispose { mediaRefreshVersion.intValue += 1 } }
            PreviewScreen(
                state = state,
                onClosePreview = onClosePreview,
                onPreviewSurfaceChanged = onPreviewSurfaceChanged,
                onCapturePhoto = onCapturePhoto,
                onToggleVideoRecording = onToggleVideoRecording,
                onToggleFreezeFrame = onToggleFreezeFrame,
                onSaveEditedFreeze = onSaveEditedFreeze,
                onTogglePreviewEnhancement = onTogglePreviewEnhancement,
                onSelectAiPhotoStackMode = onSelectAiPhotoStackMode,
                onSetPreviewControl = onSetPreviewControl,
                onSwitchPreviewProfile = onSwitchPreviewProfile,
            )
        }
        viewed != null -> MediaViewer(
            item = viewed,
            mediaLibrary = mediaLibrary,
            onClose = { viewedMedia.value = null },
        )
        else -> Scaffold(
            bottomBar = {
                AppNavigationContent(
                    selectedTab = selectedTab,
                    mediaRefreshVersion = mediaRefreshVersion,
                )
            },
        ) { padding: PaddingValues ->
            AppContent(
                padding = padding,
                selectedTab = selectedTab,
                usbProbeState = state,
                onConnectUsb = onConnectUsb,
                showDisconnectTest = developerToolsEnabled,
                onDisconnectTest = onRefreshDeviceQuirks,
                mediaLibrary = mediaLibrary,
                mediaGridState = mediaGridState,
                reportRepository = reportRepository,
                watermarkSettings = watermarkSettings,
                mediaLibraryState = mediaLibraryState,
                isMediaLibraryRefreshing = isMediaLibraryRefreshing,
                mediaRefreshVersion = mediaRefreshVersion,
                viewedMedia = viewedMedia,
                reportDraft = reportDraft,
                watermarkConfig = watermarkConfig,
            )
        }
    }
}

/** The bottom navigation bar: one item per AppTab. */
@Composable
internal fun AppNavigation(selectedTab: AppTab, onTabSelected: (AppTab) -> Unit) {
    NavigationBar {
        AppTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == selectedTab,
                onClick = { onTabSelected(tab) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.label) },
            )
        }
    }
}

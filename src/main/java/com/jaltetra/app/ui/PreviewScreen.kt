/*
 * The full-screen live preview shown while the state is Previewing. A TextureView carries the
 * camera's frames: PreviewSurfaceListener hands its surface to onPreviewSurfaceChanged and
 * SurfaceListenerDisposer takes it back when the view leaves; until the first frame reaches it, a
 * notice says the live view is being prepared. Over it sit the profile and frame rate, the
 * stream's health and error messages, and the camera's controls: photo, video, freeze,
 * image enhancement, the AI photo stack mode, the stream profile list and the UVC control
 * sliders. The screen stays on while previewing, full screen hides the system bars, and the dark
 * background switches the bar icons to light ones until the preview closes.
 */
package com.jaltetra.app.ui

import android.app.Activity
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface as MaterialSurface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.jaltetra.app.ai.AiPhotoStackMode
import com.jaltetra.app.ui.theme.Danger
import com.jaltetra.app.ui.theme.MintDeep
import com.jaltetra.app.ui.theme.MintSoft
import com.jaltetra.app.usb.FrozenFrameState
import com.jaltetra.app.usb.PhotoCaptureSource
import com.jaltetra.app.usb.PhotoCaptureState
import com.jaltetra.app.usb.UsbProbeState
import com.jaltetra.app.usb.UvcControlState
import com.jaltetra.app.usb.UvcStreamProfile
import com.jaltetra.app.usb.VideoRecordingState
import kotlin.jvm.internal.Ref

/** Hands a new Surface over the available texture to the current callback, releasing the old one. */
internal fun publishSurface(
    surface: Ref.ObjectRef<Surface?>,
    currentCallback: State<(Surface?) -> Unit>,
    surfaceTexture: SurfaceTexture,
) {
    // The old Surface is released before a new one wraps the same texture, so at most one is held
    // at a time. The ref is updated before the callback runs, so later teardown finds the Surface
    // last handed out. Going through currentCallback.value reaches the newest lambda even though
    // the listener that calls this was built only once.
    surface.element?.release()
    val created = Surface(surfaceTexture)
    surface.element = created
    currentCallback.value.invoke(created)
}

/**
 * Either the frozen-frame editor fills the screen, or the live texture sits under a scrollable
 * column of status lines, buttons and optional panels.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PreviewScreen(
    state: UsbProbeState.Previewing,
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
    // These flags live only while this screen is composed, so each new preview starts windowed
    // with both panels closed.
    var fullScreen by remember { mutableStateOf(false) }
    var showProfiles by remember { mutableStateOf(false) }
    var showControls by remember { mutableStateOf(false) }
    // Called before the frozen branch, so screen-on, bar icons and full screen also hold while a
    // frozen frame is being edited.
    PreviewWindowEffects(fullScreen)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        val frozen = state.frozenFrameState
        // Returning early drops PreviewTexture from composition, so its TextureView and listener
        // are disposed; resuming live builds new ones, and the waiting notice shows again until a
        // frame arrives.
        if (frozen is FrozenFrameState.Frozen) {
            FrozenFrameEditor(
                jpeg = frozen.jpeg,
                onSave = onSaveEditedFreeze,
                onResumeLive = onToggleFreezeFrame,
            )
            return@Box
        }
        PreviewTexture(onPreviewSurfaceChanged)
        // safeDrawingPadding keeps the controls clear of the bars when they show, and the scroll
        // keeps the lower panels reachable once they outgrow the screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilledTonalButton(onClick = onClosePreview) { Text("关闭预览") }
                TextButton(onClick = { fullScreen = !fullScreen }) {
                    Text(if (fullScreen) "退出全屏" else "全屏显示", color = Color.White)
                }
            }
            val profile = state.currentProfile
            // This line shows the requested profile; the next shows the measured rate to one
            // decimal, so 29.94 reads 29.9 fps.
            Text("${profile.formatName} ${profile.width}×${profile.height} · ${profile.fps} fps", color = Color.White)
            Text("%.1f fps".format(state.actualFps), color = MintSoft)
            // listOfNotNull keeps only the messages that are set, so zero to four red lines
            // appear. A failed freeze reports here because only the Frozen state leaves this
            // column.
            listOfNotNull(
                state.streamHealthMessage,
                state.previewEnhancementError,
                state.uvcControlError,
                (frozen as? FrozenFrameState.Failed)?.message,
            ).forEach { Text(it, color = Danger) }
            if (state.isSwitchingProfile) Text("正在切换视频规格…", color = Color.White)
            // While the freeze is being captured, the live view and this notice both stay until
            // the state turns Frozen.
            if (frozen == FrozenFrameState.Capturing) Text("正在冻结画面", color = Color.White)
            PhotoStatus(state.photoCaptureState)
            VideoStatus(state.videoRecordingState)

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(onClick = onCapturePhoto) { Text("拍照") }
                // Only Recording counts, so during Starting and Stopping the button shows the
                // start label.
                val recording = state.videoRecordingState is VideoRecordingState.Recording
                OutlinedButton(onClick = onToggleVideoRecording) {
                    RecordIndicator(recording)
                    Text(if (recording) "停止录像" else "开始录像", color = Color.White)
                }
                // The editor resumes live view through this same callback, so one toggle both
                // freezes and unfreezes.
                OutlinedButton(onClick = onToggleFreezeFrame) { Text("冻结画面", color = Color.White) }
                OutlinedButton(onClick = onTogglePreviewEnhancement) {
                    Text(
                        if (state.previewEnhancementEnabled) "关闭画质增强" else "开启画质增强",
                        color = Color.White,
                    )
                }
                // These two toggles only open or close the panels drawn at the end of the column.
                OutlinedButton(onClick = { showProfiles = !showProfiles }) { Text("视频规格", color = Color.White) }
                OutlinedButton(onClick = { showControls = !showControls }) { Text("设备参数", color = Color.White) }
            }
            EnhancementStats(state)
            AiModeChoice(state, onSelectAiPhotoStackMode)
            if (showProfiles) ProfileList(state, onSwitchPreviewProfile)
            if (showControls) ControlSliders(state.uvcControls, onSetPreviewControl)
        }
    }
}

/** Keeps the screen on, hides the system bars in full screen and gives the bars light icons. */
@Composable
private fun PreviewWindowEffects(fullScreen: Boolean) {
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The window is null when the context is not an Activity; the controller is then null too, the
    // bar effects do nothing, and only screen-on still applies.
    val window = (LocalContext.current as? Activity)?.window
    // Rebuilt only when the window changes, so the effects keyed on the controller do not restart
    // on every recomposition.
    val controller = remember(window) { window?.let { WindowCompat.getInsetsController(it, view) } }
    // Screen-on is set at once and then follows the lifecycle: cleared on pause and set again on
    // resume, so the display can sleep while the app is in the background. The returned object is
    // this effect's disposal, run when the screen leaves or the owner or view changes.
    DisposableEffect(lifecycleOwner, view) {
        view.keepScreenOn = true
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> view.keepScreenOn = true
                Lifecycle.Event.ON_PAUSE -> view.keepScreenOn = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ScreenOnObserverDisposable(lifecycleOwner, observer, view)
    }
    // The current icon appearance is read before forcing light icons on a dark bar and handed to
    // AppearanceRestorer, the disposal that receives the earlier values. With no controller the
    // effect still needs a result, hence the empty onDispose.
    DisposableEffect(controller) {
        if (controller == null) {
            onDispose { }
        } else {
            val previousStatus = controller.isAppearanceLightStatusBars
            val previousNavigation = controller.isAppearanceLightNavigationBars
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
            AppearanceRestorer(controller, previousStatus, previousNavigation)
        }
    }
    // Keyed on the flag, so each toggle disposes the previous run, whose ImmersiveModeRestorer was
    // built with that run's flag, and then hides the bars again only if full screen is now on.
    DisposableEffect(fullScreen, controller) {
        if (fullScreen && controller != null) {
            // With this behavior an edge swipe shows the bars only for a moment, after which they
            // hide again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
        ImmersiveModeRestorer(fullScreen, controller)
    }
}

@Composable
private fun PreviewTexture(onPreviewSurfaceChanged: (Surface?) -> Unit) {
    val context = LocalContext.current
    // A plain holder shared by the listener, publishSurface and the disposer; it is not Compose
    // state, so swapping Surfaces never triggers a recomposition.
    val surface = remember { Ref.ObjectRef<Surface?>() }
    // The listener is built once, so it reads callbacks through State holders to reach the latest
    // lambdas.
    val currentCallback = rememberUpdatedState(onPreviewSurfaceChanged)
    var showingFrames by remember { mutableStateOf(false) }
    // Once showingFrames is true, later calls change nothing, so frame notifications after the
    // first write no state.
    val firstFrameCallback = rememberUpdatedState { if (!showingFrames) showingFrames = true }
    val listener = remember { PreviewSurfaceListener(surface, currentCallback, firstFrameCallback) }
    // One TextureView for the lifetime of this composable; the AndroidView factory returns this
    // instance, and the effect below is keyed on it.
    val textureView = remember { TextureView(context) }
    // Translated here because the semantics block below is not composable and cannot call tr.
    val description = tr("USB 摄像头实时预览区域")
    // Attaches the listener and the screen-on flag while the view is in composition; on disposal
    // the screen-on holder is released first, then the surface disposer runs with the listener,
    // ref and callback it was given.
    DisposableEffect(textureView) {
        textureView.surfaceTextureListener = listener
        textureView.keepScreenOn = true
        val screenOn = ScreenOnDisposable(textureView)
        val surfaceDisposer = SurfaceListenerDisposer(textureView, listener, surface, currentCallback)
        onDispose {
            screenOn.dispose()
            surfaceDisposer.dispose()
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { textureView },
            modifier = Modifier
                .fillMaxSize()
                .semantics { contentDescription = description },
        )
        // Shown over the preview until the first frame reaches the texture.
        if (!showingFrames) Text("正在显示摄像头画面", color = Color.White)
    }
}

@Composable
private fun PhotoStatus(photo: PhotoCaptureState) {
    // Idle draws nothing; a capture from the hardware source gets its own text, and any other
    // source shows the saving text.
    when (photo) {
        PhotoCaptureState.Idle -> Unit
        is PhotoCaptureState.Capturing -> Text(
            if (photo.source == PhotoCaptureSource.HARDWARE) "硬件按键拍照中" else "正在保存照片…",
            color = Color.White,
        )
        is PhotoCaptureState.AiProcessing -> Text(
            if (photo.mode == AiPhotoStackMode.ProPlus) "AI 精融 Pro+ 处理中…" else "AI 精融 Pro 处理中…",
            color = Color.White,
        )
        is PhotoCaptureState.Saved -> {
            // aiProcessed is checked first, so a plain save reads the same whatever aiMode holds;
            // among AI saves only ProPlus has its own headline.
            Text(
                when {
                    !photo.aiProcessed -> "已保存到相册"
                    photo.aiMode == AiPhotoStackMode.ProPlus -> "AI 精融 Pro+ 照片已保存"
                    else -> "AI 精融照片已保存"
                },
                color = MintSoft,
            )
            Text(photo.displayName, color = Color.White)
            photo.notice?.let { Text(it, color = Color.White) }
        }
        is PhotoCaptureState.Failed -> Text(photo.message, color = Danger)
    }
}

@Composable
private fun VideoStatus(video: VideoRecordingState) {
    when (video) {
        VideoRecordingState.Idle -> Unit
        VideoRecordingState.Starting -> Text("正在开始录像…", color = Color.White)
        is VideoRecordingState.Recording -> {
            // Integer division drops the milliseconds: 125_900 gives 125 seconds, shown as 02:05.
            // Minutes are not wrapped into hours, so one hour reads 60:00.
            val seconds = video.elapsedMilliseconds / 1_000
            Text("%02d:%02d".format(seconds / 60, seconds % 60), color = Danger)
        }
        VideoRecordingState.Stopping -> Text("正在保存录像…", color = Color.White)
        is VideoRecordingState.Saved -> {
            Text("录像已保存到相册", color = MintSoft)
            Text(video.displayName, color = Color.White)
        }
        is VideoRecordingState.Failed -> Text(video.message, color = Danger)
    }
}

@Composable
private fun EnhancementStats(state: UsbProbeState.Previewing) {
    // Shown only when stats exist and enhancement is on; stats alone are not enough.
    val stats = state.previewEnhancementStats ?: return
    if (!state.previewEnhancementEnabled) return
    MaterialSurface(color = Color.Black.copy(alpha = 0.5f), shape = MaterialTheme.shapes.medium) {
        Column(Modifier.padding(10.dp)) {
            Text("画质增强中", color = MintSoft)
            // Labels and numbers are separate Text calls, so each label stays a fixed string for
            // translation.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("已增强帧数", color = Color.White)
                Text("${stats.restoredFrames}", color = Color.White)
                Text("处理异常", color = Color.White)
                Text("${stats.failures}", color = Color.White)
            }
            // Each timing row appears only when its value is non-null, formatted to one decimal,
            // e.g. 12.34 becomes 12.3.
            stats.averageProcessingMilliseconds?.let { average ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("平均处理耗时", color = Color.White)
                    Text("%.1f".format(average), color = Color.White)
                    Text("毫秒/帧", color = Color.White)
                }
            }
            stats.maximumProcessingMilliseconds?.let { maximum ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("峰值处理耗时", color = Color.White)
                    Text("%.1f".format(maximum), color = Color.White)
                    Text("毫秒/帧", color = Color.White)
                }
            }
        }
    }
}

@Composable
private fun AiModeChoice(state: UsbProbeState.Previewing, onSelect: (AiPhotoStackMode) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("AI 多帧精融", color = Color.White)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each entry pairs a mode with its label and whether it may be chosen; Off is always
            // available, and every chip is disabled while a profile switch runs. Selection follows
            // the current mode, so a chip can be selected yet disabled.
            listOf(
                Triple(AiPhotoStackMode.Off, "关闭", true),
                Triple(AiPhotoStackMode.Pro, "AI 多帧精融 Pro", state.aiPhotoStackProAvailable),
                Triple(AiPhotoStackMode.ProPlus, "AI 多帧精融 Pro+", state.aiPhotoStackProPlusAvailable),
            ).forEach { (mode, label, available) ->
                FilterChip(
                    selected = state.aiPhotoStackMode == mode,
                    onClick = { onSelect(mode) },
                    enabled = available && !state.isSwitchingProfile,
                    label = { Text(label) },
                )
            }
        }
        // The hint depends only on Pro+ availability, whatever the state of Pro.
        if (!state.aiPhotoStackProPlusAvailable) {
            Text(
                "需要 640×480 及以下规格和足够的设备性能",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun ProfileList(state: UsbProbeState.Previewing, onSwitch: (UvcStreamProfile) -> Unit) {
    MaterialSurface(color = Color.White, shape = MaterialTheme.shapes.medium) {
        Column(Modifier.padding(12.dp)) {
            Text("分辨率与格式", style = MaterialTheme.typography.titleMedium)
            Text(
                "分辨率、帧率与摄像头输出格式由设备实时读取。切换时画面会短暂重连。",
                style = MaterialTheme.typography.bodySmall,
            )
            if (state.videoRecordingState is VideoRecordingState.Recording) {
                Text("请先停止录像，再切换视频规格。", color = Danger)
            }
            // Sorted by format order first, then by pixel count descending: within one format
            // 1920×1080 (2,073,600) comes before 640×480 (307,200). sortedWith is stable, so equal
            // entries, such as one size at different rates, keep the order of availableProfiles.
            val profiles = state.availableProfiles.sortedWith(
                compareBy({ it.formatDisplayOrder }, { -it.width * it.height }),
            )
            profiles.forEach { profile ->
                val current = profile == state.currentProfile
                // Buttons are disabled while a switch is already in progress; heightIn keeps each
                // row at least 44 dp tall.
                TextButton(
                    onClick = { onSwitch(profile) },
                    enabled = !state.isSwitchingProfile,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                ) {
                    Text(
                        "${profile.formatName} ${profile.width}×${profile.height} · ${profile.fps} fps",
                        modifier = Modifier.weight(1f),
                    )
                    if (current) Text("当前规格", color = MintDeep)
                }
            }
        }
    }
}

/**
 * Display labels for known control keys; any other key is shown as it is.
 */
private val CONTROL_LABELS = mapOf(
    "brightness" to "亮度",
    "contrast" to "对比度",
    "saturation" to "饱和度",
    "sharpness" to "锐度",
)

@Composable
private fun ControlSliders(controls: List<UvcControlState>, onSetPreviewControl: (Int, Int) -> Unit) {
    MaterialSurface(color = Color.White.copy(alpha = 0.85f), shape = MaterialTheme.shapes.medium) {
        Column(Modifier.padding(12.dp)) {
            Text("UVC 图像参数", style = MaterialTheme.typography.titleMedium)
            Text(
                "透明面板保留实时画面。松开滑杆后写入设备。",
                style = MaterialTheme.typography.bodySmall,
            )
            if (controls.isEmpty()) Text("当前摄像头没有公开亮度、对比度、饱和度或锐度控制。")
            controls.forEach { control ->
                key(control.id) {
                    // Reset whenever the device reports a new currentValue; between reports,
                    // dragging changes only this local value.
                    var value by remember(control.currentValue) { mutableFloatStateOf(control.currentValue.toFloat()) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(CONTROL_LABELS[control.key] ?: control.key, modifier = Modifier.weight(1f))
                        Text("${value.toInt()}")
                    }
                    // The device is written only on release, with the value truncated toward zero
                    // as in the label: 12.7 is sent as 12. The raw key, not a translated label,
                    // becomes the slider's description.
                    Slider(
                        value = value,
                        onValueChange = { value = it },
                        onValueChangeFinished = { onSetPreviewControl(control.id, value.toInt()) },
                        valueRange = control.minimum.toFloat()..control.maximum.toFloat(),
                        modifier = Modifier.semantics { contentDescription = control.key },
                    )
                }
            }
        }
    }
}

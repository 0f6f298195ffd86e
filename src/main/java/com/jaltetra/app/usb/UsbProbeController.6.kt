/*
 * Opens a USB video device, starts a native preview session on one background worker thread, and
 * passes state snapshots to emit from the main thread. A generation counter is bumped on each
 * open, and every callback posted back to the main looper compares its captured token with it, so
 * results that belong to an older open are dropped or disposed. activePreview and the mutable
 * fields of the preview are shared between threads and touched only under previewLock. Two
 * main-thread runnables repost themselves to poll statistics and the hardware capture button.
 * Stopping a recording finalizes the file on the worker, stops the foreground service, and then
 * posts the resulting recording state.
 */
package com.jaltetra.app.usb

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.jaltetra.app.media.RecordingForegroundService
import com.jaltetra.app.media.VideoEncoderSelector
import com.jaltetra.app.media.VideoRecordingConfig
import com.jaltetra.app.media.VideoStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Keeps only the application context, so the controller holds no Activity reference, and owns one
 * daemon worker thread plus callbacks on the main looper.
 */
class UsbProbeController(
    context: Context,
    internal val nativeBackend: UsbNativeBackend,
) : AutoCloseable {
    private companion object {
        private const val LOG_TAG = "JalteTraUsbProbe"
        /**
         * Delay between statistics refreshes, and also the delay before the first refresh after a
         * preview opens.
         */
        private const val STATS_INTERVAL_MS = 1000L
        /**
         * How long a preview enhancement error stays in the state before the delayed clear removes
         * it.
         */
        private const val PREVIEW_ENHANCEMENT_ERROR_DURATION_MS = 2_000L
    }

    /**
     * Records the last step stopVideoRecording reached, so that a thrown error maps to a message
     * for that step; ENCODER and DISCARD share one message.
     */
    private enum class RecordingStopFailureStage { STATE, ENCODER, PUBLISH, DISCARD }

    private val appContext = context.applicationContext
    private val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented once per accepted open; a callback that captured an older value returns early
     * instead of touching the current preview.
     */
    private val generation = AtomicLong()
    /**
     * A single thread means native opens and recording stops run in submission order and never
     * overlap each other.
     */
    internal val worker: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "jaltetra-native-usb").apply {
                // Daemon so this thread alone does not keep the process's JVM alive.
                isDaemon = true
            }
        }
    /**
     * Set under previewLock while an open is in flight; together with activePreview it makes a
     * second open request a no-op.
     */
    private var openingDeviceName: String? = null
    /**
     * Used only when its deviceName matches the device being opened.
     */
    private var rememberedProfile: RememberedProfile? = null
    private val videoStore = VideoStore(appContext)
    private val videoRecordingConfig = VideoRecordingConfig()
    /**
     * Guards activePreview, openingDeviceName and the preview fields written from the worker and
     * main threads.
     */
    internal val previewLock = Any()

    internal var activePreview: ActivePreview? = null

    // Refreshes the preview statistics once per interval while the controller is alive.
    private val previewStatsRunnable =
        object : Runnable {
            override fun run() {
                // The snapshot is built inside the lock, but emit runs after the lock is released.
                val state =
                    synchronized(previewLock) {
                        val preview = activePreview ?: return@synchronized null
                        // A stats failure is only logged, and the state is still emitted with the
                        // previous counts.
                        try {
                            val stats = nativeBackend.stats(preview.nativeHandle)
                            preview.framesPerSecond = stats.framesPerSecond
                            preview.uvcFrameCount = stats.uvcFrameCount
                            preview.mediaFrameCount = stats.mediaFrameCount
                            preview.droppedFrameCount = stats.droppedFrameCount
                        } catch (error: Throwable) {
                            Log.w(LOG_TAG, "Preview stats unavailable", error)
                        }
                        toState(preview)
                    }
                if (state != null) {
                    emit(state)
                }
                // Reposts itself on every run, including runs where no preview is active.
                mainHandler.postDelayed(this, STATS_INTERVAL_MS)
            }
        }

    // Polls the camera's hardware capture button.
    private val hardwareTriggerRunnable =
        object : Runnable {
            override fun run() {
                synchronized(previewLock) {
                    val preview = activePreview
                    // Polls the native selection only when the opened camera reported hardware
                    // trigger support.
                    if (preview != null && preview.hardwareTriggerEnabled) {
                        try {
                            consumeHardwareCaptureSelection(
                                nativeBackend.consumeHardwareCaptureSelection(preview.nativeHandle),
                            )
                        } catch (_: Throwable) {
                            // Polled again on the next run.
                        }
                    }
                }
                // Polling period of 150 ms, independent of the stats interval.
                mainHandler.postDelayed(this, 150L)
            }
        }

    /**
     * Applies the result of an asynchronous recording start. The token and identity checks drop
     * results from an older generation or from a preview that has since been replaced. Success
     * shows Recording(0L); failure clears activeRecording, so a later stop finds no recording and
     * fails at the STATE stage.
     */
    private fun startVideoRecordingFinished(
        token: Long,
        preview: ActivePreview,
        started: Result<ActiveRecording>,
        startFailureMessage: String,
    ) {
        if (token != generation.get()) {
            return
        }

        val state =
            synchronized(previewLock) {
                if (activePreview !== preview) {
                    // Returns from the whole function out of the inline synchronized block,
                    // releasing the lock and emitting nothing.
                    return
                }
                started.fold(
                    onSuccess = {
                        VideoRecordingState.Recording(0L)
                    },
                    onFailure = { error ->
                        Log.e(LOG_TAG, "Video recording failed to start", error)
                        preview.activeRecording = null
                        VideoRecordingState.Failed(startFailureMessage)
                    },
                ).also { preview.videoRecordingState = it }
                toState(preview)
            }
        emit(state)
    }

    /**
     * With realtimeFailureMessage null the recording is published and becomes Saved. A non-null
     * value discards the file and always ends in Failed with that message, even when the stop
     * itself succeeded.
     */
    internal fun stopVideoRecording(
        preview: ActivePreview,
        token: Long,
        realtimeFailureMessage: String? = null,
    ) {
        worker.execute {
            val activeRecording =
                synchronized(previewLock) {
                    // Taking and clearing the recording in one locked step means a second stop
                    // sees null and fails at STATE instead of stopping the encoder twice.
                    preview.activeRecording.also { preview.activeRecording = null }
                }
            // The stage is advanced before each risky step, so on an exception it names the step
            // that threw; for example, a throw from publish leaves PUBLISH and yields the storage
            // message.
            var stage = RecordingStopFailureStage.STATE
            val stopped = runCatching {
                checkNotNull(activeRecording) { "没有正在进行的录像" }
                stage = RecordingStopFailureStage.ENCODER
                val result = nativeBackend.stopPreviewRecording(preview.nativeHandle)
                if (realtimeFailureMessage == null) {
                    stage = RecordingStopFailureStage.PUBLISH
                    videoStore.publish(activeRecording.pendingVideo)
                    Log.i(LOG_TAG, "Video recording saved: $result")
                } else {
                    stage = RecordingStopFailureStage.DISCARD
                    videoStore.discard(activeRecording.pendingVideo)
                    Log.w(LOG_TAG, "Video recording discarded: $result")
                }
                // The display name becomes the success value shown by Saved.
                activeRecording.pendingVideo.displayName
            }
            // Any failure after a recording was taken discards its pending video; after a failed
            // DISCARD step this retries the discard once.
            if (stopped.isFailure && activeRecording != null) {
                runCatching { videoStore.discard(activeRecording.pendingVideo) }
                    .onFailure { Log.e(LOG_TAG, "Unable to discard incomplete video", it) }
            }
            // The service is stopped on every path, including failures.
            runCatching { RecordingForegroundService.stop(appContext) }
                .onFailure { Log.e(LOG_TAG, "Unable to stop recording service", it) }

            // The state update runs on the main thread and repeats the token and preview identity
            // checks, because the preview may have been replaced while the worker was busy.
            mainHandler.post {
                if (token != generation.get()) {
                    return@post
                }
                val state =
                    synchronized(previewLock) {
                        if (activePreview !== preview) {
                            return@synchronized null
                        }
                        preview.videoRecordingState =
                            if (realtimeFailureMessage != null) {
                                // In the realtime-failure case a stop error is only logged; the
                                // visible message is the one the caller supplied.
                                stopped.exceptionOrNull()?.also {
                                    Log.e(LOG_TAG, "Slow video recording failed to stop", it)
                                }
                                VideoRecordingState.Failed(realtimeFailureMessage)
                            } else {
                                val error = stopped.exceptionOrNull()
                                if (error == null) {
                                    VideoRecordingState.Saved(stopped.getOrThrow())
                                } else {
                                    Log.e(LOG_TAG, "Video recording failed to stop", error)
                                    VideoRecordingState.Failed(
                                        when (stage) {
                                            RecordingStopFailureStage.STATE -> "录像状态异常，请重新打开预览后重试。"
                                            RecordingStopFailureStage.PUBLISH -> "录像文件保存失败，请检查存储空间后重试。"
                                            RecordingStopFailureStage.ENCODER,
                                            RecordingStopFailureStage.DISCARD -> "录像编码未能完成，未完成的视频已清理。请重试。"
                                        },
                                    )
                                }
                            }
                        toState(preview)
                    }
                state?.let(::emit)
            }
        }
    }

    /**
     * Picks a profile with fewer pixels than the preview and no higher fps for which an AVC
     * encoder candidate exists. For example, with a 1920x1080@30 preview and the profiles
     * 1280x720@30, 1280x960@30 and 640x480@60, the 60 fps profile is filtered out. If both
     * remaining profiles have covered candidates, 1280x720 wins on aspect ratio (1280*1080 =
     * 720*1920 = 1382400), even though 1280x960 has more pixels.
     */
    private fun recommendedRecordingProfile(preview: ActivePreview): UvcStreamProfile? {
        // Long arithmetic keeps pixel products and the aspect cross-multiplication from
        // overflowing Int.
        val currentPixels =
            preview.width.toLong() * preview.height.toLong()
        // A candidate with performancePointCovered null counts as usable, but the sort ranks
        // profiles with a definite true first. Ties are broken by matching aspect ratio, then by
        // more pixels, then by higher fps.
        return preview.availableProfiles
            .asSequence()
            .filter { profile ->
                profile.width.toLong() * profile.height.toLong() < currentPixels &&
                    profile.fps <= preview.fps
            }
            .map { profile ->
                profile to VideoEncoderSelector.selectAvcCandidates(
                    width = profile.width,
                    height = profile.height,
                    fps = profile.fps,
                    bitRate = videoRecordingConfig.bitRate,
                )
            }
            .filter { (_, candidates) ->
                candidates.any { candidate -> candidate.performancePointCovered != false }
            }
            .sortedWith(
                compareByDescending<Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>> { (_, candidates) ->
                    candidates.any { it.performancePointCovered == true }
                }
                    // Prefer profiles with the same aspect ratio as the running preview.
                    .thenByDescending { (profile, _) ->
                        profile.width.toLong() * preview.height == profile.height.toLong() * preview.width
                    }
                    .thenByDescending { (profile, _) -> profile.width.toLong() * profile.height.toLong() }
                    .thenByDescending { it.first.fps },
            )
            .map { (profile) -> profile }
            .firstOrNull()
    }

    /**
     * Runs the blocking USB and native open on the worker thread, then installs the result on the
     * main thread only if this open is still current and the device is still attached.
     */
    private fun openAndStartPreview(device: UsbDevice) {
        val shouldOpen =
            synchronized(previewLock) {
                // Rejects the request while a preview is active or any device is still opening.
                if (activePreview != null || openingDeviceName != null) {
                    false
                } else {
                    openingDeviceName = device.deviceName
                    true
                }
            }
        if (!shouldOpen) {
            Log.i(LOG_TAG, "Ignoring duplicate native preview open for ${device.deviceName}")
            return
        }

        // Taken after the guard, so callbacks from earlier opens now fail their token checks.
        val token = generation.incrementAndGet()
        val summary = device.toSummary()
        // A remembered profile is forced only for the same device name; otherwise the startPreview
        // overload that takes only the file descriptor is used.
        val onlyProfile =
            rememberedProfile
                ?.takeIf { it.deviceName == device.deviceName }
                ?.profile
        emit(UsbProbeState.Opening(summary))

        worker.execute {
            // Declared outside runCatching so onFailure can release whatever was opened before the
            // error.
            var connection: UsbDeviceConnection? = null
            var nativeHandle = 0L
            val opened = runCatching {
                val openedConnection = checkNotNull(usbManager.openDevice(device)) {
                    "UsbManager.openDevice() 返回 null"
                }
                connection = openedConnection
                nativeHandle =
                    if (onlyProfile == null) {
                        nativeBackend.startPreview(openedConnection.fileDescriptor)
                    } else {
                        nativeBackend.startPreview(
                            openedConnection.fileDescriptor,
                            onlyProfile.pixelFormat,
                            onlyProfile.width,
                            onlyProfile.height,
                            onlyProfile.fps,
                        )
                    }
                // A zero handle is treated as a failed start.
                check(nativeHandle != 0L) { "native 预览会话返回无效句柄" }

                val report = nativeBackend.previewReport(nativeHandle)
                val configuration = report.previewConfiguration()
                val availableProfiles = nativeBackend.previewProfiles(nativeHandle).parseStreamProfiles()
                val controls = nativeBackend.previewControls(nativeHandle).parseUvcControls()
                val hardwareTriggerEnabled = nativeBackend.previewHardwareTriggerEnabled(nativeHandle)
                val profile = configuration.toProfile()
                val photoStackMode = resolvedPhotoStackMode(configuration.width, configuration.height)
                ActivePreview(
                    connection = openedConnection,
                    nativeHandle = nativeHandle,
                    summary = summary,
                    width = configuration.width,
                    height = configuration.height,
                    fps = configuration.fps,
                    profile = profile,
                    availableProfiles = availableProfiles,
                    report = report,
                    photoStackMode = photoStackMode,
                    controls = controls,
                    hardwareTriggerEnabled = hardwareTriggerEnabled,
                )
            }.onFailure {
                // The native session is stopped before the connection whose descriptor it was
                // given is closed.
                if (nativeHandle != 0L) {
                    runCatching { nativeBackend.stopPreview(nativeHandle) }
                }
                connection?.close()
            }

            mainHandler.post {
                synchronized(previewLock) {
                    // Cleared only if it still names this device, which lets a later open proceed.
                    if (openingDeviceName == device.deviceName) {
                        openingDeviceName = null
                    }
                }
                // A stale but successful open is disposed instead of being installed.
                if (token != generation.get()) {
                    opened.getOrNull()?.let(::disposePreviewAsync)
                    return@post
                }
                // Covers a device that was detached while the worker was opening it.
                if (!usbManager.deviceList.containsKey(device.deviceName)) {
                    opened.getOrNull()?.let(::disposePreviewAsync)
                    emit(
                        UsbProbeState.Error(
                            message = "设备在检测过程中已断开。",
                            detail = "请重新插入摄像头后再试。",
                        ),
                    )
                    return@post
                }

                opened
                    .onSuccess { preview ->
                        synchronized(previewLock) {
                            // The preview is installed under the lock; stats polling first runs
                            // one interval later, while trigger polling starts immediately.
                            activePreview = preview
                        }
                        emit(toState(preview))
                        mainHandler.postDelayed(previewStatsRunnable, STATS_INTERVAL_MS)
                        if (preview.hardwareTriggerEnabled) {
                            mainHandler.post(hardwareTriggerRunnable)
                        }
                    }
                    .onFailure { error ->
                        Log.e(LOG_TAG, "Preview open failed", error)
                        emit(previewOpenFailureState(error))
                    }
            }
        }
    }

    /**
     * Emits Searching, then reports only the first video device found, or Idle when there is none.
     */
    private fun reconcileDevices() {
        emit(UsbProbeState.Searching)
        val device = findVideoDevices().firstOrNull()
        emit(device?.toSummary()?.let(UsbProbeState::DeviceAvailable) ?: UsbProbeState.Idle)
    }

    /**
     * Each call bumps a serial, so only the most recent error is cleared. For example, error A at
     * 0 s gets serial 1 and error B at 1 s gets serial 2; A's clear at 2 s sees serial 2 and does
     * nothing, and B is cleared at 3 s.
     */
    internal fun showPreviewEnhancementError(
        preview: ActivePreview,
        message: String,
    ) {
        preview.previewEnhancementError = message
        val serial = preview.previewEnhancementErrorSerial + 1L
        preview.previewEnhancementErrorSerial = serial
        // Captured now so that a preview reopened within the window does not have its state
        // cleared.
        val token = generation.get()
        mainHandler.postDelayed(
            {
                if (token != generation.get()) {
                    return@postDelayed
                }
                synchronized(previewLock) {
                    if (activePreview !== preview ||
                        preview.previewEnhancementErrorSerial != serial ||
                        preview.previewEnhancementError != message
                    ) {
                        return@synchronized
                    }
                    preview.previewEnhancementError = null
                    emit(toState(preview))
                }
            },
            PREVIEW_ENHANCEMENT_ERROR_DURATION_MS,
        )
    }

}

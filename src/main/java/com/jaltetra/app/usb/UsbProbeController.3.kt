/*
 * Runs a USB camera preview session and its photo capture. Calls made on the UI side first choose
 * the active preview while holding a lock and mark its photo state, then emit a state update.
 * Native capture, AI stacking and JPEG saving are then handed to one background daemon thread.
 * Each result comes back through the main-looper handler. It is applied only if the generation
 * counter still equals the token taken when the work started and the same preview object is still
 * active. Two self-rescheduling runnables on the main looper refresh the preview stats and poll
 * the hardware trigger.
 */
package com.jaltetra.app.usb

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.view.Surface
import com.jaltetra.app.ai.AiImagingEngine
import com.jaltetra.app.ai.AiImagingSettingsStore
import com.jaltetra.app.ai.AiPhotoStackMode
import com.jaltetra.app.media.PhotoCaptureConfig
import com.jaltetra.app.media.PhotoStore
import com.jaltetra.app.media.SpatialInterpolationConfig
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds at most one preview at a time in activePreview. In the code here, every read and write of
 * activePreview and currentPreviewSurface happens while holding previewLock, so the UI and worker
 * paths never see a half-updated pair.
 */
class UsbProbeController(context: Context) : AutoCloseable {
    /**
     * Null when no preview is open. Capture and mode changes then return without doing anything.
     */
    private var activePreview: ActivePreview? = null
    private var currentPreviewSurface: Surface? = null
    /**
     * Updated only after a profile switch succeeds. It stores the device name together with the
     * profile that the new preview actually runs.
     */
    private var rememberedProfile: RememberedProfile? = null
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread means queued capture and save tasks run one at a time in submission order.
     * Being a daemon thread, it does not keep the process alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "jaltetra-usb-open").apply { isDaemon = true }
    }
    private val photoStore = PhotoStore(appContext)
    private val photoCaptureConfig = PhotoCaptureConfig.forProduct()
    private val nativeBackend = UsbNativeBackend()
    private val aiImagingEngine = AiImagingEngine()
    private val aiImagingSettings = AiImagingSettingsStore(appContext)

    /**
     * Read once from the application flags. Its only use here is deciding whether AI photo
     * diagnostics are written to disk.
     */
    private val isDebuggable =
        (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    /**
     * Every asynchronous operation copies this value as its token and compares it again before
     * doing work and before applying a result. Example: a capture takes token 5, then closePreview
     * raises the counter to 6, so the worker and main-thread checks see 5 != 6 and drop the
     * result.
     */
    private val generation = AtomicLong()
    /**
     * Guards activePreview, currentPreviewSurface and the mutable preview fields touched in the
     * lock sections below.
     */
    private val previewLock = Any()

    /**
     * Reposts itself with a 1000 ms delay after every refresh, so once posted it keeps running
     * until it is removed from mainHandler.
     */
    private val previewStatsRunnable = object : Runnable {
        override fun run() {
            refreshPreviewStats()
            mainHandler.postDelayed(this, 1000)
        }
    }

    /**
     * The loop continues every 100 ms only while pollHardwareTrigger returns true. A false result
     * ends polling until the runnable is posted again.
     */
    private val hardwareTriggerRunnable = object : Runnable {
        override fun run() {
            if (pollHardwareTrigger()) {
                mainHandler.postDelayed(this, 100)
            }
        }
    }

    /**
     * Records how far the background capture got, so that the failure message can tell a capture
     * problem from a storage problem.
     */
    private enum class PhotoFailureStage {
        CAPTURE,
        SAVE,
    }

    // Reports that the camera could not be stopped safely while switching profiles.
    private fun handleUnsafeProfileStop(token: Long, controller: UsbProbeController) {
        // A stale token means the session was closed or replaced, so the error is not shown.
        if (token != controller.generation.get()) {
            return
        }
        controller.emit(
            UsbProbeState.Error(
                "摄像头未能安全停止。",
                "请重新插拔摄像头后再打开预览。",
            ),
        )
    }

    /**
     * Applies the outcome of switching a preview to a new stream profile. If the token is stale,
     * nothing is emitted. A preview that opened anyway is disposed asynchronously, and on failure
     * the previous connection is closed.
     */
    private fun handleSwitchResult(
        token: Long,
        controller: UsbProbeController,
        result: Result<ActivePreview>,
        previous: ActivePreview,
        profile: UvcStreamProfile,
    ) {
        val current = controller.generation.get()
        if (token != current) {
            val preview = if (!result.isFailure) result.getOrNull() else null
            if (preview != null) {
                controller.disposePreviewAsync(preview)
            }
            if (result.isFailure) {
                previous.connection.close()
            }
            return
        }
        val e = result.exceptionOrNull()
        if (e == null) {
            val preview = result.getOrThrow()
            controller.rememberedProfile = RememberedProfile(
                preview.device.deviceName,
                preview.currentProfile,
            )
            // Publishing the new preview and reading the current surface happen in one lock
            // section, so no other lock holder can run between the two steps.
            val currentPreviewSurface = synchronized(controller.previewLock) {
                controller.activePreview = preview
                controller.currentPreviewSurface
            }
            // The surface is reattached to the new native handle. A failure here is only logged,
            // so the switch still counts as successful.
            if (currentPreviewSurface != null && currentPreviewSurface.isValid) {
                val restore = runCatching {
                    controller.nativeBackend.setPreviewSurface(
                        preview.nativeHandle,
                        currentPreviewSurface,
                    )
                }
                val restoreError = restore.exceptionOrNull()
                if (restoreError != null) {
                    Log.e("JalteTraUsbProbe", "Preview surface restore failed", restoreError)
                }
            }
            // A warning is shown only when enhancement was on before and the new profile left it
            // off.
            if (previous.previewEnhancementEnabled && !preview.previewEnhancementEnabled) {
                controller.showPreviewEnhancementError(
                    preview,
                    "切换后的规格不支持画质增强，已自动关闭。",
                )
            }
            controller.emit(controller.toState(preview))
            // The stats loop restarts after a 1 s delay. Trigger polling starts only when the new
            // preview has the hardware trigger enabled.
            controller.mainHandler.postDelayed(controller.previewStatsRunnable, 1_000)
            if (preview.hardwareTriggerEnabled) {
                controller.mainHandler.post(controller.hardwareTriggerRunnable)
            }
        } else {
            // A failed switch closes the previous preview's connection, so no preview stays
            // usable. The state emitted describes the requested profile.
            previous.connection.close()
            Log.e("JalteTraUsbProbe", "Preview profile switch failed", e)
            controller.emit(controller.profileSwitchFailureState(profile, e))
        }
    }

    /**
     * The generation is raised before stopping, so any in-flight capture, save or switch that
     * checks its token after this point discards its result.
     */
    fun closePreview() {
        generation.incrementAndGet()
        stopActivePreview()
        reconcileDevices()
    }


    /**
     * Screen-initiated capture. The Boolean telling whether a capture was queued is ignored.
     */
    fun capturePhoto() {
        startPhotoCapture(PhotoCaptureSource.SCREEN)
    }

    /**
     * Returns false without emitting when there is no preview or the preview is busy. Otherwise it
     * returns true after queuing the work. The photo state is set inside the same lock section
     * that checks it, so a second call arriving at once sees Capturing or AiProcessing and is
     * rejected.
     */
    private fun startPhotoCapture(source: PhotoCaptureSource): Boolean {
        var processing: PhotoCaptureState.AiProcessing? = null
        val selected: ActivePreview? = synchronized(previewLock) {
            var candidate = activePreview
            if (candidate != null) {
                // Capture is allowed only while the preview is live, not switching profile, and
                // not already capturing or AI processing.
                if (!(
                    !candidate.isSwitchingProfile &&
                        candidate.frozenFrameState == FrozenFrameState.Live &&
                        candidate.photoCaptureState !is PhotoCaptureState.Capturing &&
                        candidate.photoCaptureState !is PhotoCaptureState.AiProcessing
                    )
                ) {
                    candidate = null
                }
                if (candidate != null) {
                    val preview = candidate
                    // Any stack mode other than Off marks the preview as AiProcessing, which
                    // selects the AI path on the worker.
                    preview.photoCaptureState = if (preview.aiPhotoStackMode != AiPhotoStackMode.Off) {
                        PhotoCaptureState.AiProcessing(preview.aiPhotoStackMode, source)
                    } else {
                        PhotoCaptureState.Capturing(source)
                    }
                }
            }
            candidate
        }
        val preview = selected ?: return false
        emit(toState(preview))
        val token = generation.get()
        val photoCaptureState = preview.photoCaptureState
        if (photoCaptureState is PhotoCaptureState.AiProcessing) {
            processing = photoCaptureState
        }
        // The mode is Off unless the state just set is AiProcessing, so the worker's branch always
        // matches the state the UI was shown.
        val captureMode = processing?.mode ?: AiPhotoStackMode.Off
        val mode = captureMode
        worker.execute {
            // Skips the whole capture if the session ended while the task was queued.
            if (token != generation.get()) {
                return@execute
            }
            // Switched to SAVE just before saveJpeg, so the main thread can tell which stage
            // threw. Diagnostic failures are caught separately and never change it.
            var failureStage = PhotoFailureStage.CAPTURE
            val result = runCatching {
                val interpolation = photoCaptureConfig.interpolation
                val photo = if (mode == AiPhotoStackMode.Off) {
                    CapturedPhoto(
                        jpeg = captureSinglePhoto(preview, interpolation),
                        aiProcessed = false,
                    )
                } else {
                    // If the AI stack throws, a single frame is captured instead. If the session
                    // has ended by then, a cancellation is raised instead of the fallback.
                    runCatching {
                        val result = aiImagingEngine.capturePrecisionStack(
                            mode,
                            preview.nativeHandle,
                            photoCaptureConfig.jpegQuality,
                            interpolation,
                        )
                        CapturedPhoto(
                            jpeg = result.fusedJpeg,
                            aiProcessed = true,
                            aiMode = result.effectiveMode,
                            modeToPersist = if (
                                mode == AiPhotoStackMode.ProPlus &&
                                !aiImagingEngine.shouldKeepProPlus(result)
                            ) {
                                AiPhotoStackMode.Pro
                            } else {
                                null
                            },
                            notice = when {
                                result.effectiveMode != mode -> "Pro+ 已安全降级为 Pro 完成。"
                                mode == AiPhotoStackMode.ProPlus &&
                                    !aiImagingEngine.shouldKeepProPlus(result) ->
                                    "Pro+ 已完成；当前设备后续自动使用 Pro。"
                                else -> null
                            },
                            referenceJpeg = result.referenceJpeg,
                            processingReport = result.report,
                            outputWidth = result.outputWidth,
                            outputHeight = result.outputHeight,
                        )
                    }.getOrElse { e ->
                        if (token != generation.get()) {
                            // Failing here makes the outer result a failure, so no frame is taken
                            // or saved for a session that already ended.
                            throw IllegalStateException(
                                "Photo capture was cancelled",
                            )
                        }
                        Log.w("JalteTraUsbProbe", "AI photo stack failed; saving a single frame", e)
                        CapturedPhoto(
                            jpeg = captureSinglePhoto(preview, interpolation),
                            aiProcessed = false,
                            notice = "AI 精融未完成，已保存清晰单帧。",
                        )
                    }
                }
                // Checked again after the slow capture, so nothing is written to storage for a
                // closed session.
                if (token != generation.get()) {
                    throw IllegalStateException("Photo capture was cancelled")
                }
                failureStage = PhotoFailureStage.SAVE
                // These sizes come from the interpolation config and apply only when the captured
                // photo reports no output size of its own, as with single frames.
                val outputSize = interpolation.outputSize(preview.width, preview.height)
                val outputWidth = outputSize.first
                val outputHeight = outputSize.second
                val savedPhoto = photoStore.saveJpeg(
                    photo.jpeg,
                    photo.outputWidth ?: outputWidth,
                    photo.outputHeight ?: outputHeight,
                )
                // Diagnostics are written only in debuggable builds and only when an AI reference
                // frame exists. A diagnostic failure is logged and does not fail the capture.
                if (isDebuggable && photo.referenceJpeg != null) {
                    runCatching { saveAiPhotoDiagnostic(photo) }
                        .onFailure { Log.w("JalteTraUsbProbe", "Unable to save AI photo diagnostic", it) }
                }
                photo to savedPhoto
            }
            // Results are applied on the main thread and only for the same generation and the same
            // preview object. Otherwise the outcome is dropped silently.
            mainHandler.post {
                if (token != generation.get()) {
                    return@post
                }
                val state = synchronized(previewLock) {
                    val current = activePreview
                    if (current === preview) {
                        val e = result.exceptionOrNull()
                        val captureState: PhotoCaptureState
                        if (e == null) {
                            val pair = result.getOrThrow()
                            val photo = pair.first
                            val savedPhoto = pair.second
                            val modeToPersist = photo.modeToPersist
                            // A downgraded mode is written both to the settings store and to the
                            // live preview, so the next capture uses it.
                            if (modeToPersist != null) {
                                aiImagingSettings.setPhotoStackMode(modeToPersist)
                                preview.aiPhotoStackMode = modeToPersist
                            }
                            val displayName = savedPhoto.displayName
                            val aiProcessed = photo.aiProcessed
                            val aiMode = photo.aiMode
                            val notice = photo.notice
                            captureState = PhotoCaptureState.Saved(displayName, aiProcessed, aiMode, notice)
                        } else {
                            Log.e("JalteTraUsbProbe", "Photo capture failed", e)
                            // SAVE-stage failures get the storage message. Capture failures whose
                            // message contains "Timed out" (case-insensitive) get the timeout
                            // message. A null message counts as empty and gets the generic one.
                            val failureMessage = if (failureStage == PhotoFailureStage.SAVE) {
                                "照片保存失败，请检查存储空间后重试。"
                            } else {
                                val message = e.message
                                val text = message ?: ""
                                val contains = text.contains("Timed out", true)
                                if (contains) {
                                    "等待完整画面超时，请保持设备连接后重试。"
                                } else {
                                    "未能获取完整画面，请确认摄像头连接后重试。"
                                }
                            }
                            captureState = PhotoCaptureState.Failed(failureMessage)
                        }
                        preview.photoCaptureState = captureState
                        toState(preview)
                    } else {
                        null
                    }
                }
                if (state != null) {
                    emit(state)
                }
            }
        }
        return true
    }

    /**
     * Grabs one JPEG from the native preview using the configured JPEG quality and the
     * interpolation algorithm's native value and output size. Native errors propagate to the
     * caller's runCatching.
     */
    @Throws(RemoteException::class)
    private fun captureSinglePhoto(
        preview: ActivePreview,
        interpolation: SpatialInterpolationConfig,
    ): ByteArray {
        return nativeBackend.capturePreviewJpeg(
            preview.nativeHandle,
            photoCaptureConfig.jpegQuality,
            2_000,
            interpolation.algorithm.nativeValue,
            interpolation.outputWidth,
            interpolation.outputHeight,
        )
    }

    /**
     * Uses fixed file names, so each AI capture overwrites the previous diagnostic set. Any
     * exception is caught and logged by the caller.
     */
    @Throws(IOException::class)
    private fun saveAiPhotoDiagnostic(captured: CapturedPhoto) {
        val root = appContext.getExternalFilesDir(null)
            ?: throw IllegalStateException("External app files directory is unavailable")
        val directory = java.io.File(root, "diagnostics/ai_photo")
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("Unable to create AI photo diagnostics directory")
        }
        // The reference frame is written first. The caller invokes this only when referenceJpeg is
        // non-null.
        java.io.File(directory, "ai_precision_reference.jpg")
            .writeBytes(
                captured.referenceJpeg
                    ?: error("Required value was null."),
            )
        val aiMode = captured.aiMode
        // The fused image's file name depends on the effective mode, so Pro and Pro+ results are
        // kept side by side.
        val name = if (aiMode == AiPhotoStackMode.ProPlus) {
            "ai_precision_pro_plus.jpg"
        } else {
            "ai_precision_pro.jpg"
        }
        java.io.File(directory, name).writeBytes(captured.jpeg)
        // A missing report produces an empty text file, so the set always contains all three
        // files.
        java.io.File(directory, "ai_precision_report.txt")
            .writeText(captured.processingReport.orEmpty(), Charsets.UTF_8)
        Log.i("JalteTraUsbProbe", "AI photo comparison saved to ${directory.absolutePath}")
    }

    /**
     * Ignored while no preview exists or a profile switch is running. Off is always accepted. A
     * mode the engine cannot stack at the preview's size leaves the settings unchanged but still
     * emits the current state, so the UI shows the mode that is actually in effect.
     */
    fun setAiPhotoStackMode(mode: AiPhotoStackMode) {
        val state = synchronized(previewLock) {
            val preview = activePreview
            if (preview != null && !preview.isSwitchingProfile) {
                if (mode != AiPhotoStackMode.Off &&
                    !aiImagingEngine.supportsPrecisionStack(
                        mode,
                        preview.width,
                        preview.height,
                    )
                ) {
                    toState(preview)
                } else {
                    aiImagingSettings.setPhotoStackMode(mode)
                    preview.aiPhotoStackMode = mode
                    toState(preview)
                }
            } else {
                null
            }
        }
        if (state != null) {
            emit(state)
        }
    }

    /**
     * Saves an already edited JPEG of a frozen frame. It runs only while the preview is frozen and
     * its photo state does not block a profile switch. The preview is marked Capturing before
     * saving so repeated calls are rejected.
     */
    fun saveEditedFreeze(
        jpeg: ByteArray,
        width: Int,
        height: Int,
    ) {
        val selected: ActivePreview? = synchronized(previewLock) {
            val preview = activePreview
            if (preview != null) {
                if (
                    preview.frozenFrameState is FrozenFrameState.Frozen &&
                    !blocksProfileSwitch(preview.photoCaptureState)
                ) {
                    preview.photoCaptureState = PhotoCaptureState.Capturing()
                    preview
                } else {
                    null
                }
            } else {
                null
            }
        }
        if (selected == null) {
            return
        }
        emit(toState(selected))
        // Taken after the state is emitted. The worker and callback compare against it so a closed
        // session drops the save result.
        val token = generation.get()
        val preview = selected
        worker.execute {
            saveEditedFreezeTask(token, this, jpeg, width, height, preview)
        }
    }

    /**
     * Saves the given bytes at the given size. The result is always recorded as a non-AI photo
     * with mode Off and no notice.
     */
    private fun saveEditedFreezeTask(
        token: Long,
        controller: UsbProbeController,
        jpeg: ByteArray,
        width: Int,
        height: Int,
        preview: ActivePreview,
    ) {
        if (token != controller.generation.get()) {
            return
        }
        // Any save exception produces a single fixed failure message. There is no stage
        // distinction here because saving is the only step.
        val result = runCatching {
            controller.photoStore.saveJpeg(jpeg, width, height)
        }
        controller.mainHandler.post {
            if (token != controller.generation.get()) {
                return@post
            }
            val state = synchronized(controller.previewLock) {
                // An identity check against the exact preview object keeps a result from a
                // replaced preview from being applied to its successor.
                if (controller.activePreview !== preview) {
                    null
                } else {
                    val e = result.exceptionOrNull()
                    preview.photoCaptureState = if (e == null) {
                        val photo = result.getOrThrow()
                        PhotoCaptureState.Saved(
                            photo.displayName,
                            false,
                            AiPhotoStackMode.Off,
                            null,
                        )
                    } else {
                        PhotoCaptureState.Failed("编辑照片保存失败，请重试。")
                    }
                    controller.toState(preview, null)
                }
            }
            if (state != null) {
                controller.emit(state)
            }
        }
    }

}

/*
 * Starts recording from the active USB camera preview, and queues the stop path, while keeping the
 * preview's recording state consistent across threads. toggleVideoRecording changes that state
 * under previewLock, publishes it, starts the foreground service and then hands the start work to
 * a single worker thread. The worker sizes the output, picks H.264 encoder candidates, renders the
 * watermark and creates a pending video. It then offers each candidate to the native backend until
 * one accepts. The outcome is posted back to the main thread, where the generation token and
 * activePreview identity decide whether to apply it or undo it.
 */
package com.jaltetra.app.usb

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.jaltetra.app.media.RecordingForegroundService
import com.jaltetra.app.media.VideoEncoderSelector
import com.jaltetra.app.media.VideoRecordingConfig
import com.jaltetra.app.media.VideoStore
import com.jaltetra.app.media.WatermarkRenderer
import com.jaltetra.app.media.WatermarkSettingsStore
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * The native backend defaults to UsbCameraSdkBackend but can be passed in, and every recording
 * start and stop goes through it with the preview's native handle.
 */
class UsbProbeController(
    context: Context,
    private val nativeBackend: UsbNativeBackend = UsbCameraSdkBackend(),
) : AutoCloseable {
    /**
     * Keeps the application context rather than the caller's, so the stores and the service calls
     * never hold a shorter-lived context.
     */
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Tasks capture this value as a token and compare it again later; any mismatch means the
     * task's result must be dropped.
     */
    private val generation = AtomicLong()
    private val videoStore = VideoStore(appContext)
    private val videoRecordingConfig = VideoRecordingConfig()
    private val watermarkSettings = WatermarkSettingsStore(appContext)
    /**
     * With a single thread, queued recording starts run one at a time in submission order, and the
     * daemon flag keeps the thread from holding the process open.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "jaltetra-usb-worker").apply { isDaemon = true }
    }
    /**
     * Guards activePreview and the recording fields of that preview, which are written from both
     * the main thread and the worker.
     */
    private val previewLock = Any()
    private var activePreview: ActivePreview? = null

    /**
     * Examples: Idle, Saved or Failed becomes Starting and runs the start path; Recording becomes
     * Stopping and runs the stop path. Starting or Stopping returns at once, so a double tap never
     * queues a second start.
     */
    fun toggleVideoRecording() {
        var shouldStart = false
        // A return inside the inlined synchronized block leaves the whole method, so no preview, a
        // profile switch or a busy state emits nothing.
        val preview = synchronized(previewLock) {
            val preview = activePreview ?: return
            if (preview.isSwitchingProfile) return
            when (preview.videoRecordingState) {
                is VideoRecordingState.Recording -> {
                    preview.videoRecordingState = VideoRecordingState.Stopping
                }
                VideoRecordingState.Idle,
                is VideoRecordingState.Saved,
                is VideoRecordingState.Failed -> {
                    preview.videoRecordingState = VideoRecordingState.Starting
                    shouldStart = true
                }
                VideoRecordingState.Starting,
                VideoRecordingState.Stopping -> return
            }
            preview
        }
        emit(preview.toState())
        // Read after the state change, this token ties the queued work to the current generation.
        val token = generation.get()
        if (shouldStart) {
            // The service is started on the calling thread before any worker task. If it fails,
            // the preview is marked Failed only if it is still the active one, and no worker task
            // is queued.
            runCatching {
                RecordingForegroundService.start(appContext)
            }.onFailure { error ->
                Log.e("JalteTraUsbProbe", "Video recording foreground service failed to start", error)
                synchronized(previewLock) {
                    if (activePreview === preview) {
                        preview.videoRecordingState =
                            VideoRecordingState.Failed("录像服务启动失败，请重试。")
                    }
                }
                emit(preview.toState())
                return
            }
            startVideoRecording(preview, token)
        } else {
            stopVideoRecording(preview, token)
        }
    }

    private fun startVideoRecording(preview: ActivePreview, token: Long) {
        worker.execute {
            // A newer preview session took over while this task was queued.
            if (token != generation.get()) {
                // The service started by the toggle is stopped here because this cancelled task
                // will never use it.
                runCatching {
                    RecordingForegroundService.stop(appContext)
                }.onFailure { error ->
                    Log.e("JalteTraUsbProbe", "Unable to stop cancelled recording service", error)
                }
                return@execute
            }
            var pendingVideo: VideoStore.PendingVideo? = null
            // Tracks which phase threw so the right message can be chosen; sizing, encoder
            // selection and watermark errors all count as ENCODER.
            var failureStage = RecordingStartFailureStage.ENCODER
            var userMessage = "录像启动失败，请重试。"
            val result = runCatching {
                val (encodeWidth, encodeHeight) = videoRecordingConfig.interpolation.outputSize(
                    preview.width,
                    preview.height,
                )
                val candidates = VideoEncoderSelector.selectAvcCandidates(
                    width = encodeWidth,
                    height = encodeHeight,
                    fps = preview.fps,
                    requestedBitRate = videoRecordingConfig.bitRate,
                )
                // The thrown IllegalStateException is caught by runCatching, so an empty candidate
                // list ends up as an ENCODER failure.
                check(candidates.isNotEmpty()) {
                    "设备没有支持 ${encodeWidth}×${encodeHeight}@${preview.fps} 的 H.264 YUV420 编码器"
                }
                val watermarkConfig = watermarkSettings.load()
                // Used both for the watermark and, by integer division, for recordStartSeconds.
                // For example, 12_345 ms gives 12 s.
                val recordStartMillis = System.currentTimeMillis()
                val watermarkOverlay = WatermarkRenderer.renderOverlay(
                    watermarkConfig,
                    encodeWidth,
                    encodeHeight,
                    recordStartMillis,
                )
                // Set before createPending, so a failure there or while opening the descriptor
                // produces the storage message. The stage is reset to ENCODER inside the use
                // block.
                failureStage = RecordingStartFailureStage.STORAGE
                pendingVideo = videoStore.createPending()
                videoStore.openFileDescriptor(pendingVideo!!).use { videoFile ->
                    failureStage = RecordingStartFailureStage.ENCODER
                    var lastFailure: Throwable? = null
                    // Try each candidate encoder in order until the native side accepts one.
                    val selected = candidates.firstOrNull { candidate ->
                        val started = runCatching {
                            // Without a watermark overlay, the native call gets an empty array and
                            // zero width, height and position.
                            nativeBackend.startPreviewRecording(
                                handle = preview.nativeHandle,
                                descriptor = videoFile.fd,
                                encoderCodecName = candidate.codecName,
                                encoderColorFormat = candidate.colorFormat,
                                requestedBitRate = videoRecordingConfig.bitRate,
                                interpolationAlgorithm =
                                    videoRecordingConfig.interpolation.algorithm.nativeValue,
                                interpolationWidth = videoRecordingConfig.interpolation.outputWidth,
                                interpolationHeight = videoRecordingConfig.interpolation.outputHeight,
                                temporalInterpolationAlgorithm =
                                    videoRecordingConfig.temporalInterpolation.algorithm.nativeValue,
                                watermarkRgba = watermarkOverlay?.rgba ?: ByteArray(0),
                                watermarkWidth = watermarkOverlay?.width ?: 0,
                                watermarkHeight = watermarkOverlay?.height ?: 0,
                                watermarkPosition =
                                    watermarkOverlay?.position?.nativeValue ?: 0,
                            )
                        }
                        // Keeps the last rejection so the exception thrown when all candidates
                        // fail carries it as its cause.
                        started.exceptionOrNull()?.let { failure ->
                            lastFailure = failure
                            Log.w("JalteTraUsbProbe", "Video encoder rejected ${candidate.codecName}", failure)
                        }
                        // firstOrNull stops at the first success, so later candidates are never
                        // started.
                        started.isSuccess
                    } ?: throw IllegalStateException("所有候选 H.264 编码器均启动失败", lastFailure)
                    Log.i(
                        "JalteTraUsbProbe",
                        "Video encoder selected: ${selected.codecName}" +
                            "; hardware=${selected.hardwareAccelerated}" +
                            "; performancePoint=${selected.performancePointCovered}",
                    )
                }
                // Built only after an encoder accepted. elapsedRealtime is monotonic, so the start
                // time is unaffected by changes to the wall clock.
                val active = ActiveRecording(
                    pendingVideo = pendingVideo,
                    startedElapsedMs = SystemClock.elapsedRealtime(),
                    watermark = watermarkConfig,
                    width = encodeWidth,
                    height = encodeHeight,
                    recordStartSeconds = recordStartMillis / 1_000L,
                )
                // Stored under the lock before the main thread publishes the Recording state.
                synchronized(previewLock) {
                    preview.activeRecording = active
                }
                active
            }
            if (result.isFailure) {
                // pendingVideo is null if the failure came before createPending, so only a file
                // that was actually created gets discarded.
                pendingVideo?.let { video ->
                    runCatching {
                        videoStore.discard(video)
                    }.onFailure { error ->
                        Log.e("JalteTraUsbProbe", "Unable to discard failed pending video", error)
                    }
                }
                // Stops the service started by the toggle, since no recording is running.
                runCatching {
                    RecordingForegroundService.stop(appContext)
                }.onFailure { error ->
                    Log.e("JalteTraUsbProbe", "Unable to stop recording service after start failure", error)
                }
                userMessage = when (failureStage) {
                    RecordingStartFailureStage.STORAGE ->
                        "无法创建录像文件，请检查可用存储空间后重试。"
                    RecordingStartFailureStage.ENCODER -> {
                        // If the fallback lookup throws, the error is logged and the generic
                        // advice to lower resolution or frame rate is used instead.
                        val fallback = runCatching {
                            recommendedRecordingProfile(preview)
                        }.onFailure { error ->
                            Log.e("JalteTraUsbProbe", "Unable to select a recording fallback profile", error)
                        }.getOrNull()
                        val recommendation = fallback?.let {
                            "，建议使用更稳定的规格：${it.width}×${it.height}@${it.fps}"
                        } ?: "，请降低分辨率或帧率"
                        "当前设备无法实时录制此规格$recommendation。"
                    }
                }
            }
            // All state changes and emits for this start happen on the main thread.
            mainHandler.post {
                // If this start was superseded, a successful start is undone: the native recording
                // is stopped, the file discarded and the service stopped.
                if (token != generation.get() || activePreview !== preview) {
                    result.getOrNull()?.let { active ->
                        runCatching {
                            nativeBackend.stopPreviewRecording(preview.nativeHandle)
                        }.onFailure { error ->
                            Log.e("JalteTraUsbProbe", "Unable to stop cancelled recording", error)
                        }
                        runCatching {
                            videoStore.discard(active.pendingVideo)
                        }
                    }
                    runCatching {
                        RecordingForegroundService.stop(appContext)
                    }.onFailure { error ->
                        Log.e("JalteTraUsbProbe", "Unable to stop cancelled recording service", error)
                    }
                    return@post
                }
                synchronized(previewLock) {
                    // The identity check is repeated under the lock, so the state is never written
                    // to a preview that was replaced in the meantime.
                    if (activePreview !== preview) return@post
                    result.fold(
                        onSuccess = {
                            preview.videoRecordingState = VideoRecordingState.Recording(
                                INITIAL_VIDEO_ELAPSED_MS,
                            )
                        },
                        onFailure = {
                            preview.videoRecordingState = VideoRecordingState.Failed(userMessage)
                        },
                    )
                }
                // Emitted after the lock is released, just as toggleVideoRecording emits outside
                // it.
                emit(preview.toState())
            }
        }
    }

    /**
     * STORAGE maps to the out-of-space message, and ENCODER to the message with a recommended
     * profile.
     */
    private enum class RecordingStartFailureStage {
        STORAGE,
        ENCODER,
    }

}

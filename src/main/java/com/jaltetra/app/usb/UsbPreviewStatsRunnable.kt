/*
 * Runs a once-per-second health check of the controller's active preview on its main handler.
 * While holding previewLock, it samples native fps and the native report and updates stream-health
 * flags. It also counts down the frame check after a profile switch, turns off enhancement when
 * the native report asks for that, and tracks recording duration and errors. Follow-up actions are
 * collected in locals and carried out only after the lock is released: emitting state, stopping a
 * failed recording and redrawing the time watermark on the worker. It reposts itself only while a
 * preview still exists.
 */
package com.jaltetra.app.usb

import android.os.SystemClock
import android.util.Log
import com.jaltetra.app.media.WatermarkMode
import com.jaltetra.app.media.WatermarkRenderer
import com.jaltetra.app.usb.UsbProbeController.Companion.LOG_TAG
import com.jaltetra.app.usb.UsbProbeController.Companion.PREVIEW_LOG_INTERVAL_TICKS
import com.jaltetra.app.usb.UsbProbeController.Companion.PREVIEW_STATS_INTERVAL_MILLISECONDS

internal class UsbPreviewStatsRunnable(
    private val controller: UsbProbeController
) : Runnable {
    override fun run() {
        // When reconcileTrackedDevicePresence returns true, the run ends here without reposting
        // itself, so the loop stops.
        if (controller.reconcileTrackedDevicePresence("preview health check")) return

        // These are filled in under the lock and acted on after it is released, so emit, stop and
        // render never run while previewLock is held.
        var state: UsbProbeState.Previewing? = null
        var realtimeRecordingFailure: Pair<UsbProbeController.ActivePreview, String>? = null
        var watermarkRefresh: Pair<UsbProbeController.ActivePreview, UsbProbeController.ActiveRecording>? = null
        var statsFailure: Throwable? = null
        
        synchronized(controller.previewLock) {
            val preview = controller.activePreview
            if (preview != null) {
                // Any exception from the native calls goes into statsFailure and leaves state
                // null, so nothing is emitted on that tick.
                state = runCatching {
                    preview.actualFps = controller.nativeBackend.previewActualFps(preview.nativeHandle)
                    val report = controller.nativeBackend.previewReport(preview.nativeHandle)
                    val transportActive = controller.observeTransportActivity(
                        preview,
                        report,
                        SystemClock.elapsedRealtime()
                    )
                    // A recorded problem clears only on matching evidence: a stall needs observed
                    // transport activity, and missing frames need a positive fps.
                    val recovered = when (preview.streamHealthReason) {
                        UsbProbeController.StreamHealthReason.TRANSPORT_STALLED -> transportActive
                        UsbProbeController.StreamHealthReason.NO_COMPLETE_FRAMES -> preview.actualFps > 0.0
                        null -> false
                    }
                    if (recovered) {
                        preview.streamHealthMessage = null
                        preview.streamHealthReason = null
                    }
                    // After a profile switch, the first positive fps cancels the countdown.
                    // Otherwise each tick takes one off, and reaching zero sets a
                    // NO_COMPLETE_FRAMES warning: with 3 left and fps 0, the count goes 3→2→1→0
                    // and the warning appears on the third tick.
                    if (preview.profileSwitchHealthSamplesRemaining > 0) {
                        if (preview.actualFps > 0.0) {
                            preview.profileSwitchHealthSamplesRemaining = 0
                        } else {
                            preview.profileSwitchHealthSamplesRemaining -= 1
                            if (preview.profileSwitchHealthSamplesRemaining == 0) {
                                preview.streamHealthMessage =
                                    "当前手机无法完整接收此规格的图像，请降低分辨率。"
                                preview.streamHealthReason =
                                    UsbProbeController.StreamHealthReason.NO_COMPLETE_FRAMES
                            }
                        }
                    }
                    // Checking the flag first means enhancement is turned off and the error is
                    // shown only once, even if later reports repeat the phrase.
                    if (preview.previewEnhancementEnabled &&
                        report.contains("restoration auto-disabled")
                    ) {
                        preview.previewEnhancementEnabled = false
                        controller.showPreviewEnhancementError(
                            preview,
                            "当前手机无法稳定保持画质增强，已自动恢复原始画面。"
                        )
                    }
                    val recording = preview.activeRecording
                    if (preview.videoRecordingState is VideoRecordingState.Recording &&
                        recording != null
                    ) {
                        // The duration is recomputed from the start time on every tick, which
                        // replaces the Recording state object.
                        val recordingDuration = SystemClock.elapsedRealtime() -
                            recording.startedElapsedRealtime
                        preview.videoRecordingState =
                            VideoRecordingState.Recording(recordingDuration)
                        val recordingReport = controller.nativeBackend.previewRecordingReport(
                            preview.nativeHandle
                        )
                        val terminalError = recordingTerminalError(recordingReport)
                        if (terminalError != null) {
                            Log.e(LOG_TAG, "Video recording terminal error: $terminalError")
                            // Setting Stopping here keeps later ticks out of this branch, so the
                            // stop below is requested once.
                            preview.videoRecordingState = VideoRecordingState.Stopping
                            realtimeRecordingFailure = preview to
                                "录像过程中发生编码异常，未完成的视频已丢弃。请切换其他规格后重试。"
                        }
                        if (
                            recording.watermarkConfig.enabled &&
                            recording.watermarkConfig.mode == WatermarkMode.Time
                        ) {
                            // lastWatermarkSecond stops two ticks that fall in the same wall-clock
                            // second from rendering twice.
                            val currentSecond = System.currentTimeMillis() / 1000L
                            if (currentSecond != recording.lastWatermarkSecond) {
                                recording.lastWatermarkSecond = currentSecond
                                watermarkRefresh = preview to recording
                            }
                        }
                    }
                    // The debug log fires on every fifth tick only, for example ticks 5, 10 and
                    // 15.
                    preview.statsTick += 1
                    controller.toState(preview, report).also {
                        if (preview.statsTick % PREVIEW_LOG_INTERVAL_TICKS == 0L) {
                            Log.d(LOG_TAG, "Preview stats: ${it.nativeReport}")
                        }
                    }
                }.onFailure { statsFailure = it }.getOrNull()
            }
        }
        
        // The failure is logged only when no state was produced.
        state?.let(controller::emit)
            ?: statsFailure?.let { Log.e(LOG_TAG, "Preview statistics update failed", it) }
        
        realtimeRecordingFailure?.let { (preview, message) ->
            controller.stopVideoRecording(preview, controller.generation.get(), message)
        }
        
        watermarkRefresh?.let { (preview, recording) ->
            controller.worker.execute {
                // The render runs later on the worker, so it first rechecks under the lock that
                // this same preview and recording are still active.
                val active = synchronized(controller.previewLock) {
                    controller.activePreview === preview && preview.activeRecording === recording
                }
                if (!active) return@execute
                // The stored second is converted back to milliseconds, and a null overlay skips
                // the native update.
                val watermark = WatermarkRenderer.renderOverlay(
                    recording.watermarkConfig,
                    recording.outputWidth,
                    recording.outputHeight,
                    recording.lastWatermarkSecond * 1000L
                ) ?: return@execute
                // Native update errors are logged and not rethrown on the worker.
                runCatching {
                    controller.nativeBackend.updatePreviewRecordingWatermark(
                        preview.nativeHandle,
                        watermark.rgba,
                        watermark.width,
                        watermark.height,
                        watermark.position.nativeValue
                    )
                }.onFailure { error ->
                    Log.w(LOG_TAG, "Unable to refresh video time watermark", error)
                }
            }
        }
        
        // The 1 s repost happens only while a preview exists, so the loop ends by itself once the
        // preview is cleared.
        val hasActivePreview = synchronized(controller.previewLock) {
            controller.activePreview != null
        }
        if (hasActivePreview) {
            controller.mainHandler.postDelayed(this, PREVIEW_STATS_INTERVAL_MILLISECONDS)
        }
    }
}

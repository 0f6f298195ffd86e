/*
 * Runs one USB camera preview session at a time through UsbNativeBackend: freezing a frame,
 * toggling preview enhancement, saving an edited freeze and adjusting UVC controls. Each action
 * changes the session's ActivePreview under previewLock, then sends the native call to a single
 * worker thread. The worker posts the result back to the main looper. That posted block drops the
 * result if the generation has moved on or if activePreview is no longer the same instance.
 * Otherwise it updates the session and emits a toState snapshot outside the lock.
 */
package com.jaltetra.app.usb

import android.content.Context
import android.hardware.usb.UsbDeviceConnection
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.jaltetra.app.media.PhotoStore
import com.jaltetra.app.media.SavedPhoto
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns the worker executor and the single active session, and ends both through AutoCloseable.
 */
class UsbProbeController(
    private val appContext: Context,
    private val nativeBackend: UsbNativeBackend,
    private val isDebuggable: Boolean = appContext.applicationInfo.flags and
        android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0,
) : AutoCloseable {
    private companion object {
        private const val TAG = "JalteTraUsbProbe"
        /**
         * Timeout in milliseconds passed to every native preview capture.
         */
        private const val PREVIEW_TIMEOUT_MS = 2000
        private const val JPEG_QUALITY = 95
    }

    /**
     * Mutable state for one preview session. Every field write in this class happens under
     * previewLock, and sessions are compared with !== rather than the data-class equals.
     */
    private data class ActivePreview(
        val connection: UsbDeviceConnection,
        val nativeHandle: Long,
        val width: Int,
        val height: Int,
        val profile: UsbPreviewProfile,
        var photoCaptureState: PhotoCaptureState = PhotoCaptureState.Idle,
        var frozenFrameState: FrozenFrameState = FrozenFrameState.Live,
        var previewEnhancementEnabled: Boolean = false,
        var previewEnhancementError: String? = null,
        var previewEnhancementErrorSerial: Long = 0L,
        var uvcControls: List<UvcControlState> = emptyList(),
        var uvcControlError: String? = null,
        val pendingControlValues: MutableMap<Int, Int> = mutableMapOf(),
        var controlUpdateScheduled: Boolean = false,
        var isSwitchingProfile: Boolean = false,
        var recoveryInProgress: Boolean = false,
        var recoveryAttemptCount: Int = 0,
    )

    /**
     * Every result is applied and emitted from a block posted here, so state changes reach
     * listeners on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs native calls one at a time, in the order they were submitted.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Each async step captures this value when scheduled and drops its work if the value has
     * changed by the time it runs or posts back.
     */
    private val generation = AtomicLong(0)
    private val photoStore = PhotoStore(appContext)
    private val previewLock = Any()

    /**
     * Null means no session; callbacks check identity against the instance they captured.
     */
    private var activePreview: ActivePreview? = null

    // Runs on the worker: stores the edited frozen frame, then publishes the outcome on the main thread.
    private fun saveEditedFreezeOnWorker(
        token: Long,
        jpeg: ByteArray,
        width: Int,
        height: Int,
        preview: ActivePreview,
    ) {
        // Skips the disk write entirely if the session was invalidated while this task waited in
        // the queue.
        if (token != generation.get()) return
        // runCatching turns a failed save into a Result, so the failure is still reported on the
        // main thread instead of breaking the worker.
        val result = runCatching { photoStore.saveJpeg(jpeg, width, height) }
        mainHandler.post {
            if (token != generation.get()) return@post
            val state = synchronized(previewLock) {
                if (activePreview !== preview) {
                    null
                } else {
                    // A successful save returns the preview to Live. A failed save leaves the
                    // frozen frame in place so the user can retry.
                    preview.photoCaptureState = result.fold(
                        onSuccess = { photo: SavedPhoto ->
                            preview.frozenFrameState = FrozenFrameState.Live
                            PhotoCaptureState.Saved(photo.displayName)
                        },
                        onFailure = {
                            Log.e(TAG, "Edited freeze save failed", it)
                            PhotoCaptureState.Failed("编辑图片保存失败，请重试。")
                        },
                    )
                    preview.toState()
                }
            }
            // Emits outside the lock, and only when the session was still current.
            state?.let(::emit)
        }
    }

    /**
     * Live moves to Capturing, then emits and asks the worker for a JPEG; Frozen or Failed goes
     * straight back to Live and emits; Capturing ignores the call. Calls made during a profile
     * switch do nothing.
     */
    fun toggleFreezeFrame() {
        val preview: ActivePreview
        synchronized(previewLock) {
            preview = activePreview?.takeIf { !it.isSwitchingProfile } ?: return
            when (preview.frozenFrameState) {
                is FrozenFrameState.Frozen,
                is FrozenFrameState.Failed,
                -> {
                    preview.frozenFrameState = FrozenFrameState.Live
                }
                FrozenFrameState.Capturing -> return
                FrozenFrameState.Live -> {
                    // A freeze is refused while the current photo-capture state would also block a
                    // profile switch.
                    if (blocksProfileSwitch(preview.photoCaptureState)) return
                    // Clears any earlier Saved or Failed photo status before the new freeze
                    // starts.
                    preview.photoCaptureState = PhotoCaptureState.Idle
                    preview.frozenFrameState = FrozenFrameState.Capturing
                }
            }
        }
        emit(preview.toState())
        // Unfreezing needs no native work; only the Capturing path continues.
        if (preview.frozenFrameState == FrozenFrameState.Live) return
        val token = generation.get()
        worker.execute {
            if (token != generation.get()) return@execute
            val result = runCatching {
                nativeBackend.capturePreviewJpeg(
                    preview.nativeHandle,
                    JPEG_QUALITY,
                    PREVIEW_TIMEOUT_MS,
                    0,
                    0,
                    0,
                )
            }
            mainHandler.post {
                if (token != generation.get()) return@post
                val state = synchronized(previewLock) {
                    // Also drops the result if the user unfroze while the capture was running, so
                    // a late frame cannot re-freeze a live preview.
                    if (activePreview !== preview ||
                        preview.frozenFrameState != FrozenFrameState.Capturing
                    ) {
                        null
                    } else {
                        result.fold(
                            onSuccess = {
                                preview.frozenFrameState = FrozenFrameState.Frozen(it)
                            },
                            onFailure = {
                                Log.e(TAG, "Freeze frame capture failed", it)
                                preview.frozenFrameState =
                                    FrozenFrameState.Failed("冻结画面失败，请重试。")
                            },
                        )
                        preview.toState()
                    }
                }
                state?.let(::emit)
            }
        }
    }

    /**
     * Flips the native restoration flag on the worker. The stored flag changes only after the
     * native call succeeds; on failure an error message is shown instead.
     */
    fun togglePreviewEnhancement() {
        val preview: ActivePreview
        synchronized(previewLock) {
            preview = activePreview?.takeIf { !it.isSwitchingProfile } ?: return
        }
        // The target is the inverse of the stored flag, read before the native call, so a failed
        // call leaves the flag unchanged.
        val enabled = !preview.previewEnhancementEnabled
        val token = generation.get()
        worker.execute {
            if (token != generation.get()) return@execute
            val result = runCatching {
                nativeBackend.setPreviewRestorationEnabled(preview.nativeHandle, enabled)
                    .let { Log.i(TAG, it) }
            }
            // The comparison dump runs only after a successful enable in a debuggable build. Its
            // failure is only logged and does not change the toggle result.
            if (result.isSuccess && enabled && isDebuggable) {
                runCatching { captureRestorationDiagnostic(preview) }
                    .onFailure { Log.w(TAG, "Raw restoration comparison capture failed", it) }
            }
            mainHandler.post {
                if (token != generation.get()) return@post
                val state = synchronized(previewLock) {
                    // return@post leaves the whole posted block, so a replaced session emits
                    // nothing.
                    if (activePreview !== preview) return@post
                    result.fold(
                        onSuccess = {
                            preview.previewEnhancementEnabled = enabled
                            preview.previewEnhancementError = null
                            preview.previewEnhancementErrorSerial++
                        },
                        onFailure = { error ->
                            Log.e(TAG, "Preview enhancement update failed", error)
                            showPreviewEnhancementError(
                                preview,
                                if (enabled && !supportsRealtimeRestoration(preview.width, preview.height)) {
                                    "画质增强支持 640×480 及以下分辨率，请先切换规格。"
                                } else {
                                    "当前手机无法稳定运行画质增强，已保持原始画面。"
                                },
                            )
                        },
                    )
                    preview.toState()
                }
                state?.let(::emit)
            }
        }
    }

    /**
     * Writes the native comparison payloads into the app's external diagnostics folder, taking
     * file extensions from the text report. For example, a report line "source_format=YUYV" names
     * the source file uvc_restoration_source.yuyv.
     */
    private fun captureRestorationDiagnostic(preview: ActivePreview) {
        // Payloads: source frame, original frame, enhanced frame, text report.
        val payloads = nativeBackend.capturePreviewRestorationPair(
            preview.nativeHandle,
            PREVIEW_TIMEOUT_MS,
        )
        // Throws IllegalStateException on a wrong payload count; the caller's runCatching catches
        // it.
        check(payloads.size == 4) { "Native restoration comparison returned ${payloads.size} payloads" }
        val rootDir = appContext.getExternalFilesDir(null)
            ?: error("External app files directory is unavailable")
        val outputDir = File(rootDir, "diagnostics").apply {
            // The folder is created on first use; failing to create it aborts the dump with an
            // exception.
            if (!exists() && !mkdirs()) error("Unable to create restoration diagnostics directory")
        }
        val report = String(payloads[3], Charsets.UTF_8)
        val sourceExtension = report.lineSequence()
            .firstOrNull { it.startsWith("source_format=") }
            ?.substringAfter('=')
            ?.lowercase(Locale.ROOT)
            ?: error("Restoration comparison report is missing source format")
        val workingExtension = report.lineSequence()
            .firstOrNull { it.startsWith("working_format=") }
            ?.substringAfter('=')
            ?.lowercase(Locale.ROOT)
            ?: error("Restoration comparison report is missing working format")
        // File names are fixed, so each run overwrites the previous dump.
        File(outputDir, "uvc_restoration_source.$sourceExtension").writeBytes(payloads[0])
        File(outputDir, "uvc_restoration_original.$workingExtension").writeBytes(payloads[1])
        File(outputDir, "uvc_restoration_enhanced.$workingExtension").writeBytes(payloads[2])
        File(outputDir, "uvc_restoration_report.txt").writeBytes(payloads[3])
        Log.i(
            TAG,
            "Raw restoration comparison saved to ${outputDir.absolutePath}: ${report.replace('\n', ' ')}",
        )
    }

    /**
     * Clamps the value to the control's range and queues it. For example, min 0 and max 100 with
     * value 150 queues 100. Unknown ids and calls made during a profile switch are ignored.
     */
    fun setPreviewControl(controlId: Int, value: Int) {
        val preview: ActivePreview
        synchronized(previewLock) {
            preview = activePreview ?: return
            if (preview.isSwitchingProfile) return
            val control = preview.uvcControls.firstOrNull { it.id == controlId } ?: return
            preview.pendingControlValues[controlId] = value.coerceIn(control.minimum, control.maximum)
            // Only one drain task is scheduled at a time. Later calls overwrite the queued value
            // for their id, so only the latest value per control reaches the device.
            if (preview.controlUpdateScheduled) return
            preview.controlUpdateScheduled = true
        }
        val token = generation.get()
        worker.execute { drainPreviewControlUpdates(preview, token) }
    }

    /**
     * Takes one pending entry at a time under the lock, calls the device outside it, and posts
     * each result. It stops when the queue is empty or the session is stale.
     */
    private fun drainPreviewControlUpdates(preview: ActivePreview, token: Long) {
        while (true) {
            val (controlId, clampedValue) = synchronized(previewLock) {
                // A stale session discards its queued values and clears the flag, so a new session
                // starts with nothing pending.
                if (activePreview !== preview || token != generation.get()) {
                    preview.pendingControlValues.clear()
                    preview.controlUpdateScheduled = false
                    return
                }
                val next = preview.pendingControlValues.entries.firstOrNull() ?: run {
                    // Clearing the flag inside the same lock as the empty check lets the next
                    // setPreviewControl schedule a fresh drain without losing a value.
                    preview.controlUpdateScheduled = false
                    return
                }
                // Copies the key and value before removal, because the entry view should not be
                // used after its key is removed.
                val key = next.key to next.value
                preview.pendingControlValues.remove(next.key)
                key
            }
            // The native call returns the full control description, and parseUvcControls turns it
            // into a list that replaces uvcControls on success.
            val result = runCatching {
                parseUvcControls(
                    nativeBackend.setPreviewControl(preview.nativeHandle, controlId, clampedValue),
                )
            }
            mainHandler.post {
                if (token != generation.get()) return@post
                val state = synchronized(previewLock) {
                    if (activePreview !== preview) return@post
                    result.fold(
                        onSuccess = {
                            preview.uvcControls = it
                            preview.uvcControlError = null
                        },
                        onFailure = {
                            Log.e(TAG, "UVC control update failed", it)
                            preview.uvcControlError = "参数调整失败，设备可能不支持当前值。"
                        },
                    )
                    preview.toState()
                }
                state?.let(::emit)
            }
        }
    }

}

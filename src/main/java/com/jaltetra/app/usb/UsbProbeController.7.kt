/*
 * Tracks USB video devices and owns the active native preview session: it scans the USB device
 * list, matches detach events against every device name it tracks, and tears down previews and
 * recordings. The main thread and the single worker share activePreview, openingDeviceName and the
 * current surface, which are guarded by previewLock. The generation counter is bumped on detach so
 * in-flight work can tell it is stale. Teardown runs in a fixed order: clear the tracked names,
 * stop the preview, release native resources on the worker, then run reconcileDevices. State
 * updates always reach the listener through emit, which delivers them on the main thread.
 */
package com.jaltetra.app.usb

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.jaltetra.app.ai.AiImagingEngine
import com.jaltetra.app.ai.AiImagingSettingsStore
import com.jaltetra.app.ai.AiPhotoStackMode
import com.jaltetra.app.media.RecordingForegroundService
import com.jaltetra.app.media.VideoStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * State updates are delivered to [onStateChanged] on the main thread.
 */
class UsbProbeController(
    context: Context,
    private val nativeBackendFactory: () -> UsbNativeBackend = ::NativeUsbBackend,
    private val worker: ExecutorService = Executors.newSingleThreadExecutor(),
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val generation: AtomicLong = AtomicLong(0L),
    private val onStateChanged: (UsbProbeState) -> Unit,
) : AutoCloseable {
    private val appContext = context.applicationContext
    private val usbManager = appContext.getSystemService(Context.USB_SERVICE) as UsbManager
    private val aiImagingEngine = AiImagingEngine(context)
    private val aiImagingSettings = AiImagingSettingsStore(context)
    private val videoStore = VideoStore(appContext)
    /**
     * Created once per controller from the factory, so a test can inject a fake backend.
     */
    private val nativeBackend = nativeBackendFactory()
    /**
     * Guards activePreview, currentPreviewSurface, openingDeviceName and a preview's
     * activeRecording; pendingPermissionDeviceName and rememberedProfile are read and written
     * outside it.
     */
    private val previewLock = Any()

    private var activePreview: ActivePreview? = null
    private var currentPreviewSurface: Surface? = null
    private var openingDeviceName: String? = null
    private var pendingPermissionDeviceName: String? = null
    private var rememberedProfile: RememberedProfile? = null

    /**
     * These are posted on mainHandler and removed from it in stopActivePreview, so they stop when
     * the preview ends.
     */
    private val previewStatsRunnable: Runnable
    private val hardwareTriggerRunnable: Runnable

    /**
     * Takes a locked snapshot of the active and opening names, then checks them with the pending
     * and remembered names against the keys currently in deviceList; a null result means every
     * tracked name is still present and nothing happens.
     */
    private fun reconcileTrackedDevicePresence(source: String): Boolean {
        val trackedSession = synchronized(previewLock) {
            activePreview?.device?.deviceName to openingDeviceName
        }
        val missingDeviceName = firstMissingTrackedUsbDevice(
            usbManager.deviceList.keys,
            trackedSession.first,
            pendingPermissionDeviceName,
            rememberedProfile?.deviceName,
            trackedSession.second,
        ) ?: return false
        return handleTrackedDeviceDetached(missingDeviceName, source)
    }

    /**
     * Returns false unless the name matches at least one of the four tracked slots (active,
     * opening, pending permission, remembered), so a detach of an unrelated device never disturbs
     * the session.
     */
    private fun handleTrackedDeviceDetached(deviceName: String, source: String): Boolean {
        val trackedMatches = synchronized(previewLock) {
            (activePreview?.device?.deviceName == deviceName) to (openingDeviceName == deviceName)
        }
        val activeMatches = trackedMatches.first
        val openingMatches = trackedMatches.second
        val pendingMatches = pendingPermissionDeviceName == deviceName
        val rememberedMatches = rememberedProfile?.deviceName == deviceName
        if (!activeMatches && !openingMatches && !pendingMatches && !rememberedMatches) {
            return false
        }
        Log.i("JalteTraUsbProbe", "USB device detached via $source: $deviceName")
        // Invalidate any in-flight work tied to the detached device.
        generation.incrementAndGet()
        // openingDeviceName is checked again under the lock because it may have changed since the
        // snapshot, and only a still-matching name is cleared.
        if (openingMatches) {
            synchronized(previewLock) {
                if (openingDeviceName == deviceName) {
                    openingDeviceName = null
                }
            }
        }
        if (pendingMatches) {
            pendingPermissionDeviceName = null
        }
        if (rememberedMatches) {
            rememberedProfile = null
        }
        // The preview is stopped only after the tracked slots are cleared, so reconcileDevices
        // below no longer sees the detached name.
        if (activeMatches) {
            stopActivePreview()
        }
        reconcileDevices()
        return true
    }

    /**
     * Sorting by deviceName keeps the device order stable between scans.
     */
    private fun findVideoDevices(): List<UsbDevice> =
        usbManager.deviceList.values
            .filter { it.isVideoDevice() }
            .sortedBy { it.deviceName }

    /**
     * A composite device that reports its class per interface is caught by the interface scan even
     * when its device-level class is not video.
     */
    private fun UsbDevice.isVideoDevice(): Boolean =
        deviceClass == UsbConstants.USB_CLASS_VIDEO ||
            (0 until interfaceCount).any { getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }

    /**
     * A call made on the main thread is delivered synchronously, and a call from any other thread
     * is queued on mainHandler in posting order.
     */
    private fun emit(state: UsbProbeState) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onStateChanged(state)
        } else {
            mainHandler.post { onStateChanged(state) }
        }
    }

    /**
     * Taking the preview out under the lock means only one caller receives it, so disposal runs at
     * most once per preview.
     */
    private fun stopActivePreview() {
        mainHandler.removeCallbacks(previewStatsRunnable)
        mainHandler.removeCallbacks(hardwareTriggerRunnable)
        val preview = synchronized(previewLock) {
            currentPreviewSurface = null
            activePreview.also { activePreview = null }
        }
        if (preview != null) {
            disposePreviewAsync(preview)
        }
    }

    /**
     * If the worker refuses the task, for example after it has been shut down, a daemon thread
     * still releases the native preview and the USB connection.
     */
    private fun disposePreviewAsync(preview: ActivePreview) {
        val cleanup = Runnable { disposePreview(preview) }
        runCatching { worker.execute(cleanup) }
            .onFailure { error ->
                Log.w("JalteTraUsbProbe", "Preview worker unavailable; using dedicated cleanup thread", error)
                Thread(cleanup, "JalteTra-UsbCleanup").apply { isDaemon = true }.start()
            }
    }

    /**
     * An unfinished recording is taken out under the lock so it is finalized only once. It is
     * stopped and published, or discarded if either step throws, and the recording service is
     * stopped in both cases. The finally block always stops the native preview before closing the
     * USB connection.
     */
    private fun disposePreview(preview: ActivePreview) {
        try {
            val recording = synchronized(previewLock) {
                preview.activeRecording.also { preview.activeRecording = null }
            }
            if (recording != null) {
                runCatching {
                    val message = nativeBackend.stopPreviewRecording(preview.nativeHandle)
                    videoStore.publish(recording.pendingVideo)
                    Log.i("JalteTraUsbProbe", "Video recording saved during preview cleanup: $message")
                }.onFailure { error ->
                    runCatching { videoStore.discard(recording.pendingVideo) }
                        .onFailure { Log.e("JalteTraUsbProbe", "Unable to discard video during preview cleanup", it) }
                    Log.e("JalteTraUsbProbe", "Video recording cleanup failed", error)
                }
                runCatching { RecordingForegroundService.stop(appContext) }
                    .onFailure { Log.e("JalteTraUsbProbe", "Unable to stop recording service during cleanup", it) }
            }
        } finally {
            runCatching { nativeBackend.stopPreview(preview.nativeHandle) }
                .onSuccess { Log.i("JalteTraUsbProbe", "Preview stopped: $it") }
                .onFailure { Log.e("JalteTraUsbProbe", "Preview stop failed", it) }
            runCatching { preview.connection.close() }
                .onFailure { Log.e("JalteTraUsbProbe", "USB connection close failed", it) }
        }
    }

    /**
     * From API 33 (TIRAMISU) the typed getParcelableExtra overload is used, and the untyped form
     * is kept for older releases.
     */
    private fun Intent.usbDeviceExtra(): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        }

    /**
     * Any exception thrown while reading the product or manufacturer name yields null rather than
     * failing the summary.
     */
    private fun UsbDevice.toSummary(): UsbDeviceSummary = UsbDeviceSummary(
        deviceName,
        vendorId,
        productId,
        interfaceCount,
        runCatching { productName }.getOrNull(),
        runCatching { manufacturerName }.getOrNull(),
    )

    /**
     * Example: a ProPlus request that is unsupported at this resolution gives Pro if Pro fits and
     * Off otherwise, while an unsupported Pro request goes straight to Off.
     */
    private fun resolvedPhotoStackMode(width: Int, height: Int): AiPhotoStackMode {
        val requested = aiImagingSettings.photoStackMode
        if (aiImagingEngine.supportsPrecisionStack(requested, width, height)) {
            return requested
        }
        // Fall back from ProPlus to Pro when only the lighter stack fits this resolution.
        return if (requested == AiPhotoStackMode.ProPlus &&
            aiImagingEngine.supportsPrecisionStack(AiPhotoStackMode.Pro, width, height)
        ) {
            AiPhotoStackMode.Pro
        } else {
            AiPhotoStackMode.Off
        }
    }

    /**
     * The report passed in is stored back on the preview, so later calls that use the default
     * argument see the newest report.
     */
    private fun ActivePreview.toState(nativeReport: String = this.nativeReport): UsbProbeState.Previewing {
        this.nativeReport = nativeReport
        return UsbProbeState.Previewing(
            device,
            nativeReport,
            width,
            height,
            fps,
            currentProfile,
            availableProfiles,
            isSwitchingProfile,
            actualFps,
            photoCaptureState,
            videoRecordingState,
            frozenFrameState,
            previewEnhancementEnabled,
            nativeReport.toPreviewEnhancementStats(),
            previewEnhancementError,
            streamHealthMessage,
            aiPhotoStackMode,
            aiImagingEngine.supportsPrecisionStack(AiPhotoStackMode.Pro, width, height),
            aiImagingEngine.supportsPrecisionStack(AiPhotoStackMode.ProPlus, width, height),
            uvcControls,
            uvcControlError,
        )
    }

    /**
     * Progress counts only when the parsed callback count strictly increases. For example, a
     * stored count of 10 and a report of 12 update the count and the timestamp and return true, a
     * second report of 12 returns false, and a report with no count also returns false.
     */
    private fun ActivePreview.observeTransportActivity(
        nativeReport: String,
        observedAtElapsedRealtime: Long,
    ): Boolean {
        this.nativeReport = nativeReport
        val callbackCount = previewTransportCallbackCount(nativeReport) ?: return false
        if (callbackCount <= transportActivityCount) {
            return false
        }
        transportActivityCount = callbackCount
        lastTransportProgressElapsedRealtime = observedAtElapsedRealtime
        return true
    }

    /**
     * Returns null when the report has no restoration status; missing counts default to 0 and
     * missing timings stay null.
     */
    private fun String.toPreviewEnhancementStats(): PreviewEnhancementStats? {
        if (!RESTORATION_STATUS.containsMatchIn(this)) {
            return null
        }
        val counts = RESTORATION_COUNTS.find(this)
        val restoredFrames = counts?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val failures = counts?.groupValues?.get(2)?.toLongOrNull() ?: 0L
        val timing = RESTORATION_TIMING.find(this)
        return PreviewEnhancementStats(
            restoredFrames,
            failures,
            timing?.groupValues?.get(1)?.toDoubleOrNull(),
            timing?.groupValues?.get(2)?.toDoubleOrNull(),
        )
    }

}

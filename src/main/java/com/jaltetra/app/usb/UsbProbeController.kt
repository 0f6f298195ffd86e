/*
 * Connects the app to a USB video camera and reports each step of the connection to onStateChanged
 * as a UsbProbeState. Broadcast receivers registered in start() pass device attach, detach and
 * permission events to handlers. Those handlers, and the public entry points, first check whether
 * a camera session is already owned, then either rescan for video devices or open the chosen one.
 * The session fields activePreview and openingDeviceName are read under previewLock, because they
 * are shared between main-thread callbacks and the single worker thread. start() must come before
 * stop(), and stop() only undoes the receiver registration.
 */
package com.jaltetra.app.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import com.jaltetra.app.ai.AiImagingEngine
import com.jaltetra.app.ai.AiImagingSettingsStore
import com.jaltetra.app.media.PhotoCaptureConfig
import com.jaltetra.app.media.PhotoStore
import com.jaltetra.app.media.VideoRecordingConfig
import com.jaltetra.app.media.VideoStore
import com.jaltetra.app.media.WatermarkSettingsStore
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class UsbProbeController(
    context: Context,
    private val photoCaptureConfig: PhotoCaptureConfig = PhotoCaptureConfig(),
    private val videoRecordingConfig: VideoRecordingConfig = VideoRecordingConfig(),
    private val nativeBackend: UsbNativeBackend = LocalUsbNativeBackend,
    private val onStateChanged: (UsbProbeState) -> Unit
) : AutoCloseable {
    private val appContext = context.applicationContext

    /**
     * The flags field is masked with the debuggable bit, so this is true only when the installed
     * package is marked debuggable.
     */
    private val isDebuggable = appContext.applicationInfo.flags and
        ApplicationInfo.FLAG_DEBUGGABLE != 0

    private val requiresSafeStreamStop =
        Build.MANUFACTURER.equals("samsung", ignoreCase = true) &&
            Build.MODEL.equals("SM-A155F", ignoreCase = true)

    private val usbManager = appContext.getSystemService(UsbManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val generation = AtomicLong(0)

    /**
     * Native load failures are captured here instead of thrown from the constructor, and start()
     * reports them.
     */
    private val nativeVersion = runCatching { nativeBackend.version() }

    private val photoStore = PhotoStore(appContext)
    private val aiImagingEngine = AiImagingEngine(nativeBackend = nativeBackend)
    private val aiImagingSettings = AiImagingSettingsStore(appContext)
    private val videoStore = VideoStore(appContext)
    private val watermarkSettings = WatermarkSettingsStore(appContext)

    /**
     * A single daemon thread runs background tasks one at a time in submission order and does not
     * keep the process alive on its own.
     */
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "JalteTra-UsbProbe").apply { isDaemon = true }
    }

    /**
     * Guards activePreview and the session-ownership fields, which are read from both main-thread
     * callbacks and the worker.
     */
    private val previewLock = Any()

    private var activePreview: ActivePreview? = null
    private var currentPreviewSurface: Surface? = null
    private var pendingPermissionDeviceName: String? = null
    private var openingDeviceName: String? = null
    private var receiverRegistered = false

    private var rememberedProfile: RememberedProfile? = null

    private val previewStatsRunnable = PreviewStatsRunnable(this)

    /**
     * Polls the native trigger counter on the main looper. The capture decision is made under
     * previewLock, but startPhotoCapture runs only after the lock is released, so the lock is not
     * held during a capture.
     */
    private val hardwareTriggerRunnable = object : Runnable {
        override fun run() {
            var shouldCapture = false
            var ignoredSequence: Long? = null

            synchronized(previewLock) {
                val preview = activePreview ?: return

                // A failed poll is logged and counts as no new trigger for this tick; polling
                // still continues below.
                runCatching {
                    nativeBackend.previewHardwareTriggerSequence(preview.nativeHandle)
                }.onFailure { error ->
                    Log.e(LOG_TAG, "Hardware trigger polling failed", error)
                }.getOrNull()?.let { sequence ->
                        if (sequence > preview.lastHardwareTriggerSequence) {
                            // Only a strictly larger sequence counts. For example, with the last
                            // value 3, a poll of 3 does nothing, while a poll of 5 stores 5 and
                            // yields one capture, not two. The value is stored even when busy, so
                            // a dropped trigger is never replayed later.
                            preview.lastHardwareTriggerSequence = sequence

                            // A new trigger is dropped while the camera is busy or frozen.
                            val busy = preview.isSwitchingProfile ||
                                preview.frozenFrameState != FrozenFrameState.Live ||
                                preview.photoCaptureState is PhotoCaptureState.Capturing ||
                                preview.photoCaptureState is PhotoCaptureState.AiProcessing
                            if (busy) {
                                ignoredSequence = sequence
                            }
                            shouldCapture = !busy
                        }
                    }
            }

            ignoredSequence?.let { sequence ->
                Log.i(
                    LOG_TAG,
                    "Hardware capture ignored while camera is busy: sequence=$sequence"
                )
            }

            if (shouldCapture) {
                startPhotoCapture(PhotoCaptureSource.HARDWARE)
            }

            // The poll is rescheduled only while a preview exists, so clearing activePreview ends
            // the loop. At 50 ms this is about 20 polls per second.
            if (synchronized(previewLock) { activePreview != null }) {
                mainHandler.postDelayed(
                    this,
                    HARDWARE_TRIGGER_POLL_INTERVAL_MILLISECONDS
                )
            }
        }
    }

    /**
     * Created on first use. setPackage keeps the permission result broadcast inside this app.
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and FLAG_IMMUTABLE
     * satisfies the mutability flag required on newer Android versions.
     */
    private val permissionIntent by lazy {
        PendingIntent.getBroadcast(
            appContext,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(appContext.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ACTION_USB_PERMISSION) {
                handlePermissionResult(intent)
            }
        }
    }

    private val deviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> handleUsbDeviceAttached(intent)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // With a device extra, the detach is matched by device name. Without one,
                    // tracked presence is rechecked instead. Both paths return whether the detach
                    // was handled.
                    val handled = usbDeviceExtra(intent)?.deviceName
                        ?.let { deviceName ->
                            handleTrackedDeviceDetached(deviceName, "detach broadcast")
                        } ?: reconcileTrackedDevicePresence("detach broadcast without device")

                    // An unhandled detach triggers a rescan only when no preview is running, so a
                    // live session is not disturbed.
                    if (!handled) {
                        val hasActivePreview = synchronized(previewLock) {
                            activePreview != null
                        }
                        if (!hasActivePreview) {
                            reconcileDevices()
                        }
                    }
                }
            }
        }
    }

    /**
     * A native initialisation failure stops start() early, before any receiver is registered or
     * any scan is made.
     */
    fun start() {
        nativeVersion.exceptionOrNull()?.let { error ->
            emit(
                UsbProbeState.Error(
                    message = "libusb native 初始化失败：${error.message ?: error.javaClass.simpleName}",
                    hint = "请重新启动应用；如果仍然失败，请保留日志以便诊断。"
                )
            )
            return
        }

        worker.execute {
            runCatching {
                // Runs on the worker so storage access stays off the caller's thread. The Boolean
                // result says whether a leftover pending video was removed.
                videoStore.cleanupStalePending()
            }.onSuccess { removed ->
                if (removed) {
                    Log.i(LOG_TAG, "Removed an unfinished video from the previous process")
                }
            }.onFailure { error ->
                Log.e(LOG_TAG, "Failed to clean up unfinished video", error)
            }
        }

        // Repeated start() calls register the receivers only once; stop() resets the flag.
        if (!receiverRegistered) {
            val attachedIntentFilter = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            }
            // From Android 13 on, an export flag is required. The permission receiver is not
            // exported, so only broadcasts from this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(
                    permissionReceiver,
                    IntentFilter(ACTION_USB_PERMISSION),
                    Context.RECEIVER_NOT_EXPORTED
                )
                appContext.registerReceiver(
                    deviceReceiver,
                    attachedIntentFilter,
                    Context.RECEIVER_EXPORTED
                )
            } else {
                appContext.registerReceiver(permissionReceiver, IntentFilter(ACTION_USB_PERMISSION))
                appContext.registerReceiver(deviceReceiver, attachedIntentFilter)
            }
            receiverRegistered = true
        }
        reconcileDevices()
    }

    /**
     * Does nothing before start() or after stop(). If the tracked-device check already dealt with
     * the change, nothing else happens; otherwise a rescan runs only when no camera session is
     * owned.
     */
    fun reconcileUsbState() {
        if (!receiverRegistered) return

        if (reconcileTrackedDevicePresence("activity resumed")) return

        val hasCameraSession = synchronized(previewLock) {
            ownsCameraSession(
                hasActivePreview = activePreview != null,
                openingDeviceName = openingDeviceName,
                pendingPermissionDeviceName = pendingPermissionDeviceName
            )
        }
        if (!hasCameraSession) {
            reconcileDevices()
        }
    }

    /**
     * Ignored while a session is owned, so a second camera plugged in does not replace the current
     * one.
     */
    fun handleUsbDeviceAttached(intent: Intent) {
        val hasCameraSession = synchronized(previewLock) {
            ownsCameraSession(
                hasActivePreview = activePreview != null,
                openingDeviceName = openingDeviceName,
                pendingPermissionDeviceName = pendingPermissionDeviceName
            )
        }
        if (hasCameraSession) {
            Log.i(
                LOG_TAG,
                "Ignoring USB attach while a camera session is already owned"
            )
            return
        }

        val device = usbDeviceExtra(intent)
        // The remembered profile is kept when the attached device has the same name or the intent
        // has no device extra, and is cleared otherwise.
        if (device != null && rememberedProfile?.deviceName != device.deviceName) {
            rememberedProfile = null
        }
        // If the attached device is not a video device, the first video device found is reported
        // instead. For example, plugging in a keyboard while a camera is connected still reports
        // the camera, and with no camera the state is Idle.
        val state = if (device != null && isVideoDevice(device)) {
            UsbProbeState.DeviceAvailable(toSummary(device))
        } else {
            val fallbackDevice = findVideoDevices().firstOrNull()
            if (fallbackDevice == null) UsbProbeState.Idle
            else UsbProbeState.DeviceAvailable(toSummary(fallbackDevice))
        }
        emit(state)
    }

    /**
     * Only the receivers are unregistered; the worker, the preview and the trigger polling are
     * left untouched.
     */
    fun stop() {
        if (receiverRegistered) {
            appContext.unregisterReceiver(permissionReceiver)
            appContext.unregisterReceiver(deviceReceiver)
            receiverRegistered = false
        }
    }

    /**
     * Always picks the first video device found. The permission path ends here, and the preview is
     * opened later from the permission result.
     */
    fun connectFirstVideoDevice() {
        val hasCameraSession = synchronized(previewLock) {
            ownsCameraSession(
                hasActivePreview = activePreview != null,
                openingDeviceName = openingDeviceName,
                pendingPermissionDeviceName = pendingPermissionDeviceName
            )
        }
        if (hasCameraSession) {
            Log.i(
                LOG_TAG,
                "Ignoring duplicate open request while a camera session is owned"
            )
            return
        }

        val device = findVideoDevices().firstOrNull()
        if (device == null) {
            emit(
                UsbProbeState.Error(
                    message = "没有检测到 USB 摄像头。",
                    hint = "请确认摄像头已通过 OTG 转接头连接，然后重新检测。"
                )
            )
            return
        }
        if (usbManager.hasPermission(device)) {
            openAndStartPreview(device)
        } else {
            // The name is stored before the request, so later ownership checks passed to
            // ownsCameraSession already see the pending permission.
            pendingPermissionDeviceName = device.deviceName
            emit(UsbProbeState.PermissionPending(toSummary(device)))
            usbManager.requestPermission(device, permissionIntent)
        }
    }

    /**
     * Only emits an error state; no session field is changed.
     */
    fun cameraPermissionDenied() {
        emit(
            UsbProbeState.Error(
                message = "尚未获得相机权限。",
                hint = "请允许相机权限后再次连接 USB 摄像头。"
            )
        )
    }

    private companion object {
        const val ACTION_USB_PERMISSION = "com.jaltetra.app.action.USB_PERMISSION"
        const val AI_DIAGNOSTIC_DIRECTORY = "diagnostics/ai_photo"
        const val AI_DIAGNOSTIC_PRO = "ai_precision_pro.jpg"
        const val AI_DIAGNOSTIC_PRO_PLUS = "ai_precision_pro_plus.jpg"
        const val AI_DIAGNOSTIC_REFERENCE = "ai_precision_reference.jpg"
        const val AI_DIAGNOSTIC_REPORT = "ai_precision_report.txt"
        const val FREEZE_JPEG_QUALITY = 95
        /**
         * Main-looper delay between two polls of the native hardware trigger counter.
         */
        const val HARDWARE_TRIGGER_POLL_INTERVAL_MILLISECONDS = 50L
        const val LOG_TAG = "JalteTraUsbProbe"
        const val PHOTO_FRAME_TIMEOUT_MILLISECONDS = 2000
        const val PREVIEW_ENHANCEMENT_ERROR_DURATION_MILLISECONDS = 2000L
        const val PREVIEW_LOG_INTERVAL_TICKS = 5L
        const val PREVIEW_STATS_INTERVAL_MILLISECONDS = 1000L
        const val PROFILE_SWITCH_HEALTH_SAMPLE_COUNT = 4
        const val RESTORATION_DIAGNOSTIC_DIRECTORY = "diagnostics"
        const val RESTORATION_DIAGNOSTIC_PAYLOAD_COUNT = 4
        const val RESTORATION_DIAGNOSTIC_REPORT = "uvc_restoration_report.txt"
        const val TRANSPORT_PROGRESS_GRACE_MILLISECONDS = 3000L

        /**
         * Groups capture format, width, height and frame rate; for example, "MJPEG 1920x1080@30"
         * gives MJPEG, 1920, 1080 and 30.
         */
        val PREVIEW_CONFIGURATION = Regex("(YUYV|MJPEG) (\\d+)x(\\d+)@(\\d+)")
        val RESTORATION_STATUS = Regex("restoration (on|off|auto-disabled)")
        /**
         * Groups capture the restored count and the restoration failure count as decimal digits.
         */
        val RESTORATION_COUNTS = Regex("restored (\\d+) \u00b7 restoration failures (\\d+)")
        /**
         * Groups capture average and maximum restoration time in milliseconds, each as digits and
         * dots.
         */
        val RESTORATION_TIMING = Regex("restoration avg/max ms ([0-9.]+)/([0-9.]+)")
    }
}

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
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.jaltetra.app.ai.AiImagingEngine
import com.jaltetra.app.ai.AiImagingSettingsStore
import com.jaltetra.app.ai.AiPhotoStackMode
import com.jaltetra.app.media.PhotoCaptureConfig
import com.jaltetra.app.media.PhotoStore
import com.jaltetra.app.media.RecordingForegroundService
import com.jaltetra.app.media.SavedPhoto
import com.jaltetra.app.media.SpatialInterpolationConfig
import com.jaltetra.app.media.VideoEncoderSelector
import com.jaltetra.app.media.VideoRecordingConfig
import com.jaltetra.app.media.VideoStore
import com.jaltetra.app.media.WatermarkConfig
import com.jaltetra.app.media.WatermarkRenderer
import com.jaltetra.app.media.WatermarkSettingsStore
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class UsbProbeController(
    context: Context,
    private val photoCaptureConfig: PhotoCaptureConfig = PhotoCaptureConfig(),
    private val videoRecordingConfig: VideoRecordingConfig = VideoRecordingConfig(),
    internal val nativeBackend: UsbNativeBackend = LocalUsbNativeBackend,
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

    private val usbManager = checkNotNull(appContext.getSystemService(UsbManager::class.java))
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal val generation = AtomicLong(0)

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
    internal val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "JalteTra-UsbProbe").apply { isDaemon = true }
    }

    /**
     * Guards activePreview and the session-ownership fields, which are read from both main-thread
     * callbacks and the worker.
     */
    internal val previewLock = Any()

    internal var activePreview: ActivePreview? = null
    private var currentPreviewSurface: Surface? = null
    private var pendingPermissionDeviceName: String? = null
    private var openingDeviceName: String? = null
    private var receiverRegistered = false

    private var rememberedProfile: RememberedProfile? = null

    private val previewStatsRunnable = UsbPreviewStatsRunnable(this)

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
                    val handled = intent.usbDeviceExtra()?.deviceName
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
                    recovery = "请重新启动应用；如果仍然失败，请保留日志以便诊断。"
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

        val device = intent.usbDeviceExtra()
        // The remembered profile is kept when the attached device has the same name or the intent
        // has no device extra, and is cleared otherwise.
        if (device != null && rememberedProfile?.deviceName != device.deviceName) {
            rememberedProfile = null
        }
        // If the attached device is not a video device, the first video device found is reported
        // instead. For example, plugging in a keyboard while a camera is connected still reports
        // the camera, and with no camera the state is Idle.
        val state = if (device != null && device.isVideoDevice()) {
            UsbProbeState.DeviceAvailable(device.toSummary())
        } else {
            val fallbackDevice = findVideoDevices().firstOrNull()
            if (fallbackDevice == null) UsbProbeState.Idle
            else UsbProbeState.DeviceAvailable(fallbackDevice.toSummary())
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
                    recovery = "请确认摄像头已通过 OTG 转接头连接，然后重新检测。"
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
            emit(UsbProbeState.PermissionPending(device.toSummary()))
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
                recovery = "请允许相机权限后再次连接 USB 摄像头。"
            )
        )
    }

    enum class StreamHealthReason {
        TRANSPORT_STALLED,
        NO_COMPLETE_FRAMES,
    }

    /**
     * Uses only the first video device found, and only if permission was already granted; this
     * path never asks for permission.
     */
    fun startDisconnectProbe() {
        val device = findVideoDevices().firstOrNull()?.takeIf { usbManager.hasPermission(it) } ?: run {
            emit(
                UsbProbeState.Error(
                    message = "拔出测试需要已授权的 USB 摄像头。",
                    recovery = "请先完成 USB 地基层验证，再启动拔出测试。",
                ),
            )
            return
        }
        // The token is taken before the task is queued, so a later close or probe makes this
        // result stale.
        val token = generation.incrementAndGet()
        val summary = device.toSummary()
        emit(UsbProbeState.Opening(summary))
        worker.execute {
            var connection: UsbDeviceConnection? = null
            // The connection is closed whether the probe succeeds or throws. This happens on the
            // worker, before anything is posted.
            val result = runCatching {
                connection = usbManager.openDevice(device)
                    ?: error("UsbManager.openDevice() 返回 null")
                nativeBackend.probe(connection!!.fileDescriptor, waitForDisconnect = true)
            }
            connection?.close()
            mainHandler.post {
                if (token != generation.get()) return@post
                result.fold(
                    onSuccess = { report -> emit(UsbProbeState.Ready(summary, report)) },
                    onFailure = { error ->
                        emit(
                            UsbProbeState.Error(
                                message = error.message ?: "传输中拔出测试失败。",
                                recovery = "请确认摄像头仍已连接后重新验证。",
                            ),
                        )
                    },
                )
            }
        }
    }

    override fun close() {
        close(null)
    }

    /**
     * The generation bump comes after stop(), so callbacks already posted by earlier work see a
     * mismatch and do nothing. If the worker accepts the completion, it is queued behind tasks
     * already submitted. If execute throws, for example because the executor is already shut down,
     * the completion runs at once on the caller's thread. shutdown() then lets queued tasks finish
     * but accepts no new ones.
     */
    fun close(onClosed: (() -> Unit)?) {
        stop()
        generation.incrementAndGet()
        stopActivePreview()
        onClosed?.let { completion ->
            runCatching { worker.execute { completion() } }
                .onFailure { completion() }
        }
        worker.shutdown()
    }

    private fun handlePermissionResult(intent: Intent) {
        val expectedName = pendingPermissionDeviceName ?: return
        val grantedName = intent.usbDeviceExtra()?.deviceName
        // A broadcast that carries no device is treated as belonging to the pending device. One
        // that names a different device is ignored, and the pending name is kept.
        if (grantedName != null && grantedName != expectedName) return
        val device = usbManager.deviceList[expectedName] ?: run {
            pendingPermissionDeviceName = null
            emit(
                UsbProbeState.Error(
                    message = "设备在授权完成前已断开。",
                    recovery = "请重新插入摄像头后再试。",
                ),
            )
            return
        }
        // Permission counts as granted if either the intent flag or the manager says so, which
        // covers broadcasts that lack the flag.
        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ||
            usbManager.hasPermission(device)
        // Cleared before the grant check, so a denial does not leave a stale pending name behind.
        pendingPermissionDeviceName = null
        if (!granted) {
            emit(
                UsbProbeState.Error(
                    message = "尚未获得 USB 设备访问权限。",
                    recovery = "请重新检测，并在系统提示中选择允许。",
                ),
            )
            return
        }
        openAndStartPreview(device)
    }

    /**
     * The surface is stored even when no preview is running, so a later session can pick it up. A
     * live session gets it at once, under the lock.
     */
    fun setPreviewSurface(surface: Surface?) {
        synchronized(previewLock) {
            currentPreviewSurface = surface
            activePreview?.let { nativeBackend.setPreviewSurface(it.nativeHandle, surface) }
        }
    }

    /**
     * The locked block ends in one of three ways: null with blockReason set (refused by rule),
     * null with blockedPreview set (transport stalled), or the current preview marked
     * isSwitchingProfile. Only the third way goes on to the worker.
     */
    fun switchPreviewProfile(profile: UvcStreamProfile) {
        var blockedPreview: ActivePreview? = null
        var blockReason: ProfileSwitchBlockReason? = null
        val preview = synchronized(previewLock) {
            val current = activePreview
            blockReason = current?.let {
                profileSwitchBlockReason(
                    isSwitchingProfile = it.isSwitchingProfile,
                    currentProfile = it.currentProfile,
                    availableProfiles = it.availableProfiles,
                    requestedProfile = profile,
                    photoCaptureState = it.photoCaptureState,
                    videoRecordingState = it.videoRecordingState,
                    frozenFrameState = it.frozenFrameState,
                    hasActiveRecording = it.activeRecording != null,
                )
            }
            if (current == null || blockReason != null) {
                return@synchronized null
            }
            val stableStreamTime = SystemClock.elapsedRealtime()
            // If the report call fails, the failure is ignored. Stability is then judged from the
            // last progress timestamp already stored on the preview.
            val transportReport = runCatching { nativeBackend.previewReport(current.nativeHandle) }
            transportReport.getOrNull()?.let { report ->
                current.observeTransportActivity(report, stableStreamTime)
            }
            // A live switch restarts the stream, so it is refused once USB transfers have stalled.
            val stableTransport = isRecentTransportProgress(
                required = requiresSafeStreamStop,
                lastProgressElapsedRealtime = current.lastTransportProgressElapsedRealtime,
                nowElapsedRealtime = stableStreamTime,
                graceMilliseconds = TRANSPORT_PROGRESS_GRACE_MILLISECONDS,
            )
            if (!stableTransport) {
                current.apply {
                    streamHealthMessage =
                        "USB 数据传输已停止，无法安全切换。请重新插拔摄像头后重试。"
                    streamHealthReason = StreamHealthReason.TRANSPORT_STALLED
                }
                blockedPreview = current
                return@synchronized null
            }
            current.isSwitchingProfile = true
            current
        }

        // A stalled preview is logged and its updated health state is emitted. No worker task is
        // started, so the stream keeps running on its old profile.
        blockedPreview?.let { blocked ->
            Log.w(
                LOG_TAG,
                "Blocked unsafe live profile switch on ${Build.MODEL}: " +
                    "transferCallbacks=${blocked.transportActivityCount}, " +
                    "transportIdleMs=${SystemClock.elapsedRealtime() - blocked.lastTransportProgressElapsedRealtime}, " +
                    "current=${blocked.currentProfile.id}, requested=${profile.id}",
            )
            emit(blocked.toState())
            return
        }
        if (preview == null) {
            blockReason?.let { reason ->
                Log.i(
                    LOG_TAG,
                    "Profile switch request ignored: reason=$reason, requested=${profile.id}",
                )
            }
            return
        }
        // Emits the switching state, then cancels the periodic stats and hardware-trigger
        // runnables so they do not touch the session while it restarts.
        emit(preview.toState())
        mainHandler.removeCallbacks(previewStatsRunnable)
        mainHandler.removeCallbacks(hardwareTriggerRunnable)

        // A fresh token here also invalidates callbacks from any earlier switch or probe that are
        // still pending.
        val token = generation.incrementAndGet()
        worker.execute {
            if (token != generation.get()) return@execute
            // The check is repeated on the worker because transfers may have stalled between the
            // main-thread check and this task running.
            if (requiresSafeStreamStop) {
                val stopStreamTime = SystemClock.elapsedRealtime()
                val transportReport = runCatching { nativeBackend.previewReport(preview.nativeHandle) }
                val stable = synchronized(previewLock) {
                    // If the preview was replaced or closed in the meantime, the switch counts as
                    // unstable and goes down the restore path, which then does nothing.
                    if (activePreview !== preview) {
                        false
                    } else {
                        transportReport.getOrNull()?.let { report ->
                            preview.observeTransportActivity(report, stopStreamTime)
                        }
                        isRecentTransportProgress(
                            required = true,
                            lastProgressElapsedRealtime = preview.lastTransportProgressElapsedRealtime,
                            nowElapsedRealtime = stopStreamTime,
                            graceMilliseconds = TRANSPORT_PROGRESS_GRACE_MILLISECONDS,
                        )
                    }
                }
                if (!stable) {
                    // On a stall, the switching flag is cleared and the stall message is set. The
                    // stats and trigger runnables are rescheduled only if the same preview is
                    // still active.
                    mainHandler.post {
                        if (token != generation.get()) return@post
                        val activeAfterGuard = synchronized(previewLock) {
                            if (activePreview === preview) {
                                preview.apply {
                                    isSwitchingProfile = false
                                    streamHealthMessage =
                                        "USB 数据传输已停止，无法安全切换。请重新插拔摄像头后重试。"
                                    streamHealthReason = StreamHealthReason.TRANSPORT_STALLED
                                }
                                true
                            } else {
                                false
                            }
                        }
                        if (activeAfterGuard) {
                            emit(preview.toState())
                            mainHandler.postDelayed(previewStatsRunnable, PREVIEW_STATS_INTERVAL_MILLISECONDS)
                            if (preview.hardwareTriggerEnabled) {
                                mainHandler.post(hardwareTriggerRunnable)
                            }
                        }
                    }
                    return@execute
                }
            }
            // Clearing activePreview under the lock makes this task the only owner of the old
            // session. Anything else that reads activePreview now sees no preview, and this task
            // is the one that stops the native session.
            val ownsPreview = synchronized(previewLock) {
                if (activePreview === preview) {
                    activePreview = null
                    true
                } else {
                    false
                }
            }
            if (!ownsPreview) return@execute
            val stopResult = runCatching { nativeBackend.stopPreview(preview.nativeHandle) }
            stopResult.exceptionOrNull()?.let {
                Log.e(LOG_TAG, "Old preview stop failed during switch", it)
            }
            // A new session starts only if the old one stopped cleanly, no newer request has
            // arrived, and the device is still attached.
            if (stopResult.isSuccess && token == generation.get() &&
                usbManager.deviceList.containsKey(preview.device.deviceName)
            ) runCatching {
                // Declared outside the try block so the catch can stop a session that started but
                // failed while being set up. 0 means no session was started.
                var nativeHandle = 0L
                try {
                    nativeHandle = nativeBackend.startPreview(
                        systemFd = preview.connection.fileDescriptor,
                        pixelFormat = profile.pixelFormat,
                        width = profile.width,
                        height = profile.height,
                        fps = profile.fps,
                    )
                    check(nativeHandle != 0L) { "native 预览会话返回无效句柄" }
                    val report = nativeBackend.previewReport(nativeHandle)
                    val configuration = report.previewConfiguration()
                    val profiles = nativeBackend.previewProfiles(nativeHandle).parseStreamProfiles()
                    val controls = nativeBackend.previewControls(nativeHandle).parseUvcControls()
                    val hardwareTriggerAvailable = nativeBackend.previewHardwareTriggerEnabled(nativeHandle)
                    // Restoration stays on only if it was enabled on the old preview and the new
                    // resolution supports it.
                    val restorationAvailable = preview.previewEnhancementEnabled &&
                        supportsRealtimeRestoration(configuration.width, configuration.height)
                    if (restorationAvailable) {
                        val restorationReport = nativeBackend.setPreviewRestorationEnabled(nativeHandle, true)
                        Log.i(LOG_TAG, restorationReport)
                    }
                    // The new ActivePreview reuses the old connection and device. Width, height,
                    // fps and profile come from the native report, not from the requested profile.
                    ActivePreview(
                        connection = preview.connection,
                        nativeHandle = nativeHandle,
                        device = preview.device,
                        width = configuration.width,
                        height = configuration.height,
                        fps = configuration.fps,
                        currentProfile = configuration.toProfile(),
                        availableProfiles = profiles,
                        nativeReport = report,
                        previewEnhancementEnabled = restorationAvailable,
                        profileSwitchHealthSamplesRemaining = PROFILE_SWITCH_HEALTH_SAMPLE_COUNT,
                        aiPhotoStackMode = resolvedPhotoStackMode(configuration.width, configuration.height),
                        uvcControls = controls,
                        hardwareTriggerEnabled = hardwareTriggerAvailable,
                    )
                } catch (startError: Throwable) {
                    if (nativeHandle != 0L) {
                        runCatching { nativeBackend.stopPreview(nativeHandle) }
                    }
                    throw startError
                }
            }.also { result ->
                mainHandler.post { handleSwitchResult(token, result, preview, profile) }
            } else {
                // No new session will use the connection, so it is closed here. A stop failure is
                // reported only while this request is still current.
                preview.connection.close()
                if (stopResult.isFailure && token == generation.get()) {
                    mainHandler.post { handleUnsafeProfileStop(token) }
                }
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
    private fun handleUnsafeProfileStop(token: Long) {
        // A stale token means the session was closed or replaced, so the error is not shown.
        if (token != generation.get()) {
            return
        }
        emit(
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
        result: Result<ActivePreview>,
        previous: ActivePreview,
        profile: UvcStreamProfile,
    ) {
        if (token != generation.get()) {
            val preview = result.getOrNull()
            if (preview != null) {
                disposePreviewAsync(preview)
            }
            if (result.isFailure) {
                previous.connection.close()
            }
            return
        }
        val e = result.exceptionOrNull()
        if (e == null) {
            val preview = result.getOrThrow()
            rememberedProfile = RememberedProfile(
                preview.device.deviceName,
                preview.currentProfile,
            )
            // Publishing the new preview and reading the current surface happen in one lock
            // section, so no other lock holder can run between the two steps.
            val currentPreviewSurface = synchronized(previewLock) {
                activePreview = preview
                this.currentPreviewSurface
            }
            // The surface is reattached to the new native handle. A failure here is only logged,
            // so the switch still counts as successful.
            if (currentPreviewSurface != null && currentPreviewSurface.isValid) {
                runCatching {
                    nativeBackend.setPreviewSurface(
                        preview.nativeHandle,
                        currentPreviewSurface,
                    )
                }.onFailure { restoreError ->
                    Log.e(LOG_TAG, "Preview surface restore failed", restoreError)
                }
            }
            // A warning is shown only when enhancement was on before and the new profile left it
            // off.
            if (previous.previewEnhancementEnabled && !preview.previewEnhancementEnabled) {
                showPreviewEnhancementError(
                    preview,
                    "切换后的规格不支持画质增强，已自动关闭。",
                )
            }
            emit(toState(preview))
            // The stats loop restarts after a 1 s delay. Trigger polling starts only when the new
            // preview has the hardware trigger enabled.
            mainHandler.postDelayed(previewStatsRunnable, PREVIEW_STATS_INTERVAL_MILLISECONDS)
            if (preview.hardwareTriggerEnabled) {
                mainHandler.post(hardwareTriggerRunnable)
            }
        } else {
            // A failed switch closes the previous preview's connection, so no preview stays
            // usable. The state emitted describes the requested profile.
            previous.connection.close()
            Log.e(LOG_TAG, "Preview profile switch failed", e)
            emit(profileSwitchFailureState(profile, e))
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
                    // Any stack mode other than Off marks the preview as AiProcessing, which
                    // selects the AI path on the worker.
                    candidate.photoCaptureState = if (candidate.aiPhotoStackMode != AiPhotoStackMode.Off) {
                        PhotoCaptureState.AiProcessing(candidate.aiPhotoStackMode, source)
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
        val mode = processing?.mode ?: AiPhotoStackMode.Off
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
                        Log.w(LOG_TAG, "AI photo stack failed; saving a single frame", e)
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
                val (outputWidth, outputHeight) = interpolation.outputSize(preview.width, preview.height)
                val savedPhoto = photoStore.saveJpeg(
                    photo.jpeg,
                    photo.outputWidth ?: outputWidth,
                    photo.outputHeight ?: outputHeight,
                )
                // Diagnostics are written only in debuggable builds and only when an AI reference
                // frame exists. A diagnostic failure is logged and does not fail the capture.
                if (isDebuggable && photo.referenceJpeg != null) {
                    runCatching { saveAiPhotoDiagnostic(photo) }
                        .onFailure { Log.w(LOG_TAG, "Unable to save AI photo diagnostic", it) }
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
                            val (photo, savedPhoto) = result.getOrThrow()
                            val modeToPersist = photo.modeToPersist
                            // A downgraded mode is written both to the settings store and to the
                            // live preview, so the next capture uses it.
                            if (modeToPersist != null) {
                                aiImagingSettings.photoStackMode = modeToPersist
                                preview.aiPhotoStackMode = modeToPersist
                            }
                            captureState = PhotoCaptureState.Saved(
                                savedPhoto.displayName,
                                photo.aiProcessed,
                                photo.aiMode,
                                photo.notice,
                            )
                        } else {
                            Log.e(LOG_TAG, "Photo capture failed", e)
                            // SAVE-stage failures get the storage message. Capture failures whose
                            // message contains "Timed out" (case-insensitive) get the timeout
                            // message. A null message counts as empty and gets the generic one.
                            val failureMessage = if (failureStage == PhotoFailureStage.SAVE) {
                                "照片保存失败，请检查存储空间后重试。"
                            } else {
                                if (e.message.orEmpty().contains("Timed out", true)) {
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
            PHOTO_FRAME_TIMEOUT_MILLISECONDS,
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
        val directory = File(root, AI_DIAGNOSTIC_DIRECTORY)
        if (!directory.exists() && !directory.mkdirs()) {
            throw IllegalStateException("Unable to create AI photo diagnostics directory")
        }
        // The reference frame is written first. The caller invokes this only when referenceJpeg is
        // non-null.
        File(directory, AI_DIAGNOSTIC_REFERENCE)
            .writeBytes(
                checkNotNull(captured.referenceJpeg),
            )
        val aiMode = captured.aiMode
        // The fused image's file name depends on the effective mode, so Pro and Pro+ results are
        // kept side by side.
        val name = if (aiMode == AiPhotoStackMode.ProPlus) {
            AI_DIAGNOSTIC_PRO_PLUS
        } else {
            AI_DIAGNOSTIC_PRO
        }
        File(directory, name).writeBytes(captured.jpeg)
        // A missing report produces an empty text file, so the set always contains all three
        // files.
        File(directory, AI_DIAGNOSTIC_REPORT)
            .writeText(captured.processingReport.orEmpty(), Charsets.UTF_8)
        Log.i(LOG_TAG, "AI photo comparison saved to ${directory.absolutePath}")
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
                    aiImagingSettings.photoStackMode = mode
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
                    !preview.photoCaptureState.blocksProfileSwitch()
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
        worker.execute {
            saveEditedFreezeOnWorker(token, jpeg, width, height, selected)
        }
    }

    /**
     * Saves the given bytes at the given size. The result is always recorded as a non-AI photo
     * with mode Off and no notice.
     */
    private fun saveEditedFreezeTask(
        token: Long,
        jpeg: ByteArray,
        width: Int,
        height: Int,
        preview: ActivePreview,
    ) {
        if (token != generation.get()) {
            return
        }
        // Any save exception produces a single fixed failure message. There is no stage
        // distinction here because saving is the only step.
        val result = runCatching {
            photoStore.saveJpeg(jpeg, width, height)
        }
        mainHandler.post {
            if (token != generation.get()) {
                return@post
            }
            val state = synchronized(previewLock) {
                // An identity check against the exact preview object keeps a result from a
                // replaced preview from being applied to its successor.
                if (activePreview !== preview) {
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
                    toState(preview, null)
                }
            }
            if (state != null) {
                emit(state)
            }
        }
    }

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
                            Log.e(LOG_TAG, "Edited freeze save failed", it)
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
                    if (preview.photoCaptureState.blocksProfileSwitch()) return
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
                    FREEZE_JPEG_QUALITY,
                    PHOTO_FRAME_TIMEOUT_MILLISECONDS,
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
                                Log.e(LOG_TAG, "Freeze frame capture failed", it)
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
                    .let { Log.i(LOG_TAG, it) }
            }
            // The comparison dump runs only after a successful enable in a debuggable build. Its
            // failure is only logged and does not change the toggle result.
            if (result.isSuccess && enabled && isDebuggable) {
                runCatching { captureRestorationDiagnostic(preview) }
                    .onFailure { Log.w(LOG_TAG, "Raw restoration comparison capture failed", it) }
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
                            Log.e(LOG_TAG, "Preview enhancement update failed", error)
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
            PHOTO_FRAME_TIMEOUT_MILLISECONDS,
        )
        // Throws IllegalStateException on a wrong payload count; the caller's runCatching catches
        // it.
        check(payloads.size == RESTORATION_DIAGNOSTIC_PAYLOAD_COUNT) { "Native restoration comparison returned ${payloads.size} payloads" }
        val rootDir = appContext.getExternalFilesDir(null)
            ?: error("External app files directory is unavailable")
        val outputDir = File(rootDir, RESTORATION_DIAGNOSTIC_DIRECTORY).apply {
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
        File(outputDir, RESTORATION_DIAGNOSTIC_REPORT).writeBytes(payloads[3])
        Log.i(
            LOG_TAG,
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
                val update = next.key to next.value
                preview.pendingControlValues.remove(next.key)
                update
            }
            // The native call returns the full control description, and parseUvcControls turns it
            // into a list that replaces uvcControls on success.
            val result = runCatching {
                nativeBackend.setPreviewControl(preview.nativeHandle, controlId, clampedValue).parseUvcControls()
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
                            Log.e(LOG_TAG, "UVC control update failed", it)
                            preview.uvcControlError = "参数调整失败，设备可能不支持当前值。"
                        },
                    )
                    preview.toState()
                }
                state?.let(::emit)
            }
        }
    }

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
                Log.e(LOG_TAG, "Video recording foreground service failed to start", error)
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
                    Log.e(LOG_TAG, "Unable to stop cancelled recording service", error)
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
                    frameRate = preview.fps,
                    bitRate = videoRecordingConfig.bitRate,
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
                                sessionHandle = preview.nativeHandle,
                                outputFd = videoFile.fd,
                                codecName = candidate.codecName,
                                colorFormat = candidate.colorFormat,
                                bitRate = videoRecordingConfig.bitRate,
                                interpolationAlgorithm =
                                    videoRecordingConfig.interpolation.algorithm.nativeValue,
                                outputWidth = videoRecordingConfig.interpolation.outputWidth,
                                outputHeight = videoRecordingConfig.interpolation.outputHeight,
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
                            Log.w(LOG_TAG, "Video encoder rejected ${candidate.codecName}", failure)
                        }
                        // firstOrNull stops at the first success, so later candidates are never
                        // started.
                        started.isSuccess
                    } ?: throw IllegalStateException("所有候选 H.264 编码器均启动失败", lastFailure)
                    Log.i(
                        LOG_TAG,
                        "Video encoder selected: ${selected.codecName}" +
                            "; hardware=${selected.hardwareAccelerated}" +
                            "; performancePoint=${selected.performancePointCovered}",
                    )
                }
                // Built only after an encoder accepted. elapsedRealtime is monotonic, so the start
                // time is unaffected by changes to the wall clock.
                val active = ActiveRecording(
                    pendingVideo = pendingVideo!!,
                    startedElapsedRealtime = SystemClock.elapsedRealtime(),
                    watermarkConfig = watermarkConfig,
                    outputWidth = encodeWidth,
                    outputHeight = encodeHeight,
                    lastWatermarkSecond = recordStartMillis / 1_000L,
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
                        Log.e(LOG_TAG, "Unable to discard failed pending video", error)
                    }
                }
                // Stops the service started by the toggle, since no recording is running.
                runCatching {
                    RecordingForegroundService.stop(appContext)
                }.onFailure { error ->
                    Log.e(LOG_TAG, "Unable to stop recording service after start failure", error)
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
                            Log.e(LOG_TAG, "Unable to select a recording fallback profile", error)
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
                            Log.e(LOG_TAG, "Unable to stop cancelled recording", error)
                        }
                        runCatching {
                            videoStore.discard(active.pendingVideo)
                        }
                    }
                    runCatching {
                        RecordingForegroundService.stop(appContext)
                    }.onFailure { error ->
                        Log.e(LOG_TAG, "Unable to stop cancelled recording service", error)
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

    /**
     * Records the last step stopVideoRecording reached, so that a thrown error maps to a message
     * for that step; ENCODER and DISCARD share one message.
     */
    private enum class RecordingStopFailureStage { STATE, ENCODER, PUBLISH, DISCARD }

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
                        VideoRecordingState.Recording(INITIAL_VIDEO_ELAPSED_MS)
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
                    frameRate = profile.fps,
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
                    device = summary,
                    width = configuration.width,
                    height = configuration.height,
                    fps = configuration.fps,
                    currentProfile = profile,
                    availableProfiles = availableProfiles,
                    nativeReport = report,
                    aiPhotoStackMode = photoStackMode,
                    uvcControls = controls,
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
                            recovery = "请重新插入摄像头后再试。",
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
                        mainHandler.postDelayed(previewStatsRunnable, PREVIEW_STATS_INTERVAL_MILLISECONDS)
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
            PREVIEW_ENHANCEMENT_ERROR_DURATION_MILLISECONDS,
        )
    }

    /**
     * Takes a locked snapshot of the active and opening names, then checks them with the pending
     * and remembered names against the keys currently in deviceList; a null result means every
     * tracked name is still present and nothing happens.
     */
    internal fun reconcileTrackedDevicePresence(source: String): Boolean {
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
        val (activeMatches, openingMatches) = synchronized(previewLock) {
            (activePreview?.device?.deviceName == deviceName) to (openingDeviceName == deviceName)
        }
        val pendingMatches = pendingPermissionDeviceName == deviceName
        val rememberedMatches = rememberedProfile?.deviceName == deviceName
        if (!activeMatches && !openingMatches && !pendingMatches && !rememberedMatches) {
            return false
        }
        Log.i(LOG_TAG, "USB device detached via $source: $deviceName")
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
    internal fun emit(state: UsbProbeState) {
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
                Log.w(LOG_TAG, "Preview worker unavailable; using dedicated cleanup thread", error)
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
                    Log.i(LOG_TAG, "Video recording saved during preview cleanup: $message")
                }.onFailure { error ->
                    runCatching { videoStore.discard(recording.pendingVideo) }
                        .onFailure { Log.e(LOG_TAG, "Unable to discard video during preview cleanup", it) }
                    Log.e(LOG_TAG, "Video recording cleanup failed", error)
                }
                runCatching { RecordingForegroundService.stop(appContext) }
                    .onFailure { Log.e(LOG_TAG, "Unable to stop recording service during cleanup", it) }
            }
        } finally {
            runCatching { nativeBackend.stopPreview(preview.nativeHandle) }
                .onSuccess { Log.i(LOG_TAG, "Preview stopped: $it") }
                .onFailure { Log.e(LOG_TAG, "Preview stop failed", it) }
            runCatching { preview.connection.close() }
                .onFailure { Log.e(LOG_TAG, "USB connection close failed", it) }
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
    internal fun toState(preview: ActivePreview, nativeReport: String? = null) =
        preview.toState(nativeReport ?: preview.nativeReport)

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
    internal fun observeTransportActivity(preview: ActivePreview, report: String, observedAt: Long) =
        preview.observeTransportActivity(report, observedAt)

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

    private fun previewOpenFailureState(error: Throwable): UsbProbeState.Error {
        val detail = error.message ?: ""
        return when {
            detail.contains("busy", ignoreCase = true) -> UsbProbeState.Error(
                "摄像头通道正被占用。",
                "请关闭其他摄像头应用；若仍无法打开，请重新插拔设备后重试。"
            )

            detail.contains("no device", ignoreCase = true) ||
                detail.contains("disconnected", ignoreCase = true) -> UsbProbeState.Error(
                "摄像头连接已中断。",
                "请重新插入摄像头并再次打开预览。"
            )

            else -> UsbProbeState.Error(
                "无法打开摄像头预览。",
                ""
            )
        }
    }

    private fun profileSwitchFailureState(
        profile: UvcStreamProfile,
        error: Throwable
    ): UsbProbeState.Error {
        val detail = error.message ?: ""
        return when {
            detail.contains("busy", ignoreCase = true) -> UsbProbeState.Error(
                "摄像头通道未能完成切换。",
                ""
            )

            detail.contains("no device", ignoreCase = true) ||
                detail.contains("disconnected", ignoreCase = true) -> UsbProbeState.Error(
                "切换过程中摄像头已断开。",
                "请重新插入摄像头并再次打开预览。"
            )

            else -> UsbProbeState.Error(
                "无法切换到 ${profile.width}×${profile.height} ${profile.formatName}",
                "当前手机未能稳定打开该规格，请重新连接后选择更低分辨率。"
            )
        }
    }

    private fun String.previewConfiguration(): PreviewConfiguration {
        val match = checkNotNull(PREVIEW_CONFIGURATION.find(this)) { "" }
        return PreviewConfiguration(
            match.groupValues[1],
            match.groupValues[2].toInt(),
            match.groupValues[3].toInt(),
            match.groupValues[4].toInt()
        )
    }

    // Lines that do not split into exactly five parseable fields are skipped.
    private fun String.parseStreamProfiles(): List<UvcStreamProfile> =
        lineSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                val fields = line.split('\t')
                if (fields.size != 5) return@mapNotNull null
                runCatching {
                    UvcStreamProfile(
                        fields[0].toInt(),
                        fields[1],
                        fields[2].toInt(),
                        fields[3].toInt(),
                        fields[4].toInt()
                    )
                }.getOrNull()
            }
            .distinctBy { Triple(it.formatName, it.width, it.height) }
            .toList()

    // Lines that do not split into exactly seven parseable fields are skipped.
    private fun String.parseUvcControls(): List<UvcControlState> =
        lineSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                val fields = line.split('\t')
                if (fields.size != 7) return@mapNotNull null
                runCatching {
                    UvcControlState(
                        fields[0].toInt(),
                        fields[1],
                        fields[2].toInt(),
                        fields[3].toInt(),
                        fields[4].toInt().coerceAtLeast(1),
                        fields[5].toInt(),
                        fields[6].toInt()
                    )
                }.getOrNull()
            }
            .toList()

    internal class ActivePreview(
        val connection: UsbDeviceConnection,
        val nativeHandle: Long,
        val device: UsbDeviceSummary,
        val width: Int,
        val height: Int,
        val fps: Int,
        val currentProfile: UvcStreamProfile,
        val availableProfiles: List<UvcStreamProfile>,
        var nativeReport: String,
        var isSwitchingProfile: Boolean = false,
        var actualFps: Double = 0.0,
        var transportActivityCount: Long = 0L,
        var lastTransportProgressElapsedRealtime: Long = 0L,
        var statsTick: Long = 0L,
        var photoCaptureState: PhotoCaptureState = PhotoCaptureState.Idle,
        var videoRecordingState: VideoRecordingState = VideoRecordingState.Idle,
        var frozenFrameState: FrozenFrameState = FrozenFrameState.Live,
        var previewEnhancementEnabled: Boolean = false,
        var previewEnhancementError: String? = null,
        var previewEnhancementErrorSerial: Long = 0L,
        var streamHealthMessage: String? = null,
        var streamHealthReason: StreamHealthReason? = null,
        var profileSwitchHealthSamplesRemaining: Int = 0,
        var aiPhotoStackMode: AiPhotoStackMode = AiPhotoStackMode.Off,
        var uvcControls: List<UvcControlState> = emptyList(),
        var uvcControlError: String? = null,
        val pendingControlValues: MutableMap<Int, Int> = linkedMapOf(),
        var controlUpdateScheduled: Boolean = false,
        var activeRecording: ActiveRecording? = null,
        val hardwareTriggerEnabled: Boolean = false,
        var lastHardwareTriggerSequence: Long = 0L
    )

    private data class RememberedProfile(
        val deviceName: String,
        val profile: UvcStreamProfile,
    )

    /**
     * lastWatermarkSecond is mutable, so this record is updated in place, and its equals and
     * hashCode change as it does.
     */
    data class ActiveRecording(
        val pendingVideo: VideoStore.PendingVideo,
        val startedElapsedRealtime: Long,
        val watermarkConfig: WatermarkConfig,
        val outputWidth: Int,
        val outputHeight: Int,
        var lastWatermarkSecond: Long,
    )

    /**
     * Data class equality compares the ByteArray fields by reference, not by content.
     */
    private data class CapturedPhoto(
        val jpeg: ByteArray,
        val aiProcessed: Boolean,
        val aiMode: AiPhotoStackMode? = null,
        val modeToPersist: AiPhotoStackMode? = null,
        val notice: String? = null,
        val referenceJpeg: ByteArray? = null,
        val processingReport: String? = null,
        val outputWidth: Int? = null,
        val outputHeight: Int? = null,
    )

    private data class PreviewConfiguration(
        val formatName: String,
        val width: Int,
        val height: Int,
        val fps: Int,
    ) {
        // MJPEG maps to format id 2, every other format to 1.
        fun toProfile(): UvcStreamProfile =
            UvcStreamProfile(if (formatName == "MJPEG") 2 else 1, formatName, width, height, fps)
    }

    internal companion object {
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
        /**
         * The elapsed time a recording shows when it has just started.
         */
        const val INITIAL_VIDEO_ELAPSED_MS = 0L
        const val LOG_TAG = "JalteTraUsbProbe"
        /**
         * Timeout in milliseconds passed to every native preview capture.
         */
        const val PHOTO_FRAME_TIMEOUT_MILLISECONDS = 2000
        /**
         * How long a preview enhancement error stays in the state before the delayed clear removes
         * it.
         */
        const val PREVIEW_ENHANCEMENT_ERROR_DURATION_MILLISECONDS = 2000L
        const val PREVIEW_LOG_INTERVAL_TICKS = 5L
        /**
         * Delay between statistics refreshes, and also the delay before the first refresh after a
         * preview opens, a profile switch or a switch refused because of a stall.
         */
        const val PREVIEW_STATS_INTERVAL_MILLISECONDS = 1000L
        const val PROFILE_SWITCH_HEALTH_SAMPLE_COUNT = 4
        const val RESTORATION_DIAGNOSTIC_DIRECTORY = "diagnostics"
        const val RESTORATION_DIAGNOSTIC_PAYLOAD_COUNT = 4
        const val RESTORATION_DIAGNOSTIC_REPORT = "uvc_restoration_report.txt"
        /**
         * Transport idle time beyond this, 3000 ms, counts as a stall, both on the main-thread check
         * and on the worker check.
         */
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

/*
 * Helpers that turn device names, preview state and native report text into decisions about USB
 * camera sessions, each a pure function of its arguments.
 */

/**
 * Matches at the start of the report or after a " · " separator, so "fps 30 · transfer callbacks
 * 12" yields 12.
 */
private val PREVIEW_TRANSFER_CALLBACK_COUNT =
    Regex("""(?:^| · )transfer callbacks (\d+)""")

private val RECORDING_TERMINAL_ERROR =
    Regex("""(?:^| · )error (.+)$""")

// An active device takes precedence; otherwise the first tracked device that is no longer attached is returned.
internal fun firstMissingTrackedUsbDevice(
    attachedDeviceNames: Set<String>,
    activeDeviceName: String?,
    pendingDeviceName: String?,
    rememberedDeviceName: String?,
    openingDeviceName: String? = null,
): String? {
    if (activeDeviceName != null) {
        // With an active device, the other names are ignored even if they are no longer attached.
        return activeDeviceName.takeIf { activeDeviceName !in attachedDeviceNames }
    }

    // The order sets priority (opening, then pending, then remembered): with attached {A}, opening
    // A and pending B, the result is B.
    return listOfNotNull(openingDeviceName, pendingDeviceName, rememberedDeviceName)
        .distinct()
        .firstOrNull { it !in attachedDeviceNames }
}

internal fun ownsCameraSession(
    hasActivePreview: Boolean,
    openingDeviceName: String?,
    pendingPermissionDeviceName: String?,
) = hasActivePreview || openingDeviceName != null || pendingPermissionDeviceName != null

internal fun supportsRealtimeRestoration(
    width: Int,
    height: Int,
) = width in 1..640 && height in 1..480

internal fun recordingTerminalError(report: String) =
    RECORDING_TERMINAL_ERROR.find(report)
        ?.groupValues
        ?.get(1)
        ?.takeIf { it.isNotBlank() }

internal fun previewTransportCallbackCount(nativeReport: String): Long? =
    PREVIEW_TRANSFER_CALLBACK_COUNT.find(nativeReport)
        ?.groupValues
        ?.get(1)
        ?.toLongOrNull()

/**
 * Always true when not required; otherwise progress must be positive, not in the future and within
 * the grace period, so last 1000, now 1500 and grace 500 passes.
 */
internal fun isRecentTransportProgress(
    required: Boolean,
    lastProgressElapsedRealtime: Long,
    nowElapsedRealtime: Long,
    graceMilliseconds: Long,
) = !required ||
    (lastProgressElapsedRealtime > 0L &&
        nowElapsedRealtime >= lastProgressElapsedRealtime &&
        nowElapsedRealtime - lastProgressElapsedRealtime <= graceMilliseconds)

/*
 * Drives USB camera work for one app screen: it probes a permitted video device, handles the
 * permission broadcast, and swaps a live native preview session to a new stream profile. Heavy
 * native and USB calls run on the worker executor, and results return to the main thread through
 * mainHandler. Every asynchronous task captures a value from generation and drops its result if
 * that value has since moved on. previewLock guards activePreview and currentPreviewSurface, so
 * the surface setter, the profile switch and its worker steps see one consistent session.
 */
package com.jaltetra.app.usb

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicLong

class UsbProbeController(context: Context) : AutoCloseable {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val nativeBackend: UsbNativeBackend
    /**
     * When true, the profile switch checks transport progress a second time on the worker, just
     * before it stops the old stream. When false, the worker skips that check and stops the stream
     * directly.
     */
    private val requiresSafeStreamStop: Boolean
    private val mainHandler: Handler
    /**
     * Incremented by every probe start, profile switch and close. Posted callbacks compare their
     * captured value against it, so work from a superseded request never emits state.
     */
    private val generation: AtomicLong
    private val worker: ExecutorService
    /**
     * Guards activePreview and currentPreviewSurface, which are read and replaced from both the
     * main thread and the worker.
     */
    private val previewLock: Any
    private val previewStatsRunnable: Runnable
    private val hardwareTriggerRunnable: Runnable

    /**
     * handlePermissionResult ignores every broadcast while this is null, and it clears the value
     * once a matching broadcast is handled.
     */
    private var pendingPermissionDeviceName: String? = null
    private var currentPreviewSurface: Surface? = null
    private var activePreview: ActivePreview? = null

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
                    detail = "请先完成 USB 地基层验证，再启动拔出测试。",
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
                nativeBackend.probe(connection!!.fileDescriptor, includeStreamDiagnostics = true)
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
                                detail = "请确认摄像头仍已连接后重新验证。",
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
                    detail = "请重新插入摄像头后再试。",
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
                    detail = "请重新检测，并在系统提示中选择允许。",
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
                    isSwitching = it.isSwitchingProfile,
                    currentProfile = it.currentProfile,
                    supportedProfiles = it.availableProfiles,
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
                requiresSafeStreamStop = requiresSafeStreamStop,
                lastTransportProgressElapsedRealtime = current.lastTransportProgressElapsedRealtime,
                nowElapsedRealtime = stableStreamTime,
                stalledThresholdMillis = STREAM_STALL_THRESHOLD_MILLIS,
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
                "JalteTraUsbProbe",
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
                    "JalteTraUsbProbe",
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
                            requiresSafeStreamStop = true,
                            lastTransportProgressElapsedRealtime = preview.lastTransportProgressElapsedRealtime,
                            nowElapsedRealtime = stopStreamTime,
                            stalledThresholdMillis = STREAM_STALL_THRESHOLD_MILLIS,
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
                            mainHandler.postDelayed(previewStatsRunnable, PREVIEW_STATS_INTERVAL_MILLIS)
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
                Log.e("JalteTraUsbProbe", "Old preview stop failed during switch", it)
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
                        fd = preview.connection.fileDescriptor,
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
                        val enabled = nativeBackend.setPreviewRestorationEnabled(nativeHandle, true)
                        Log.i("JalteTraUsbProbe", enabled)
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
                        restorationStatus = null,
                        photoStackFrameCount = 4,
                        photoStackMode = resolvedPhotoStackMode(configuration.width, configuration.height),
                        controls = controls,
                        hardwareTriggerEnabled = hardwareTriggerAvailable,
                    )
                } catch (startError: Throwable) {
                    if (nativeHandle != 0L) {
                        runCatching { nativeBackend.stopPreview(nativeHandle) }
                    }
                    throw startError
                }
            }.also { result ->
                mainHandler.post { onPreviewSwitchStarted(token, result, preview, profile) }
            } else {
                // No new session will use the connection, so it is closed here. A stop failure is
                // reported only while this request is still current.
                preview.connection.close()
                if (stopResult.isFailure && token == generation.get()) {
                    mainHandler.post { onPreviewSwitchStopFailed(token) }
                }
            }
        }
    }

private companion object {
    /**
     * Transport idle time beyond this, 3000 ms, counts as a stall, both on the main-thread check
     * and on the worker check.
     */
    private const val STREAM_STALL_THRESHOLD_MILLIS = 3_000L
    /**
     * Delay before the stats runnable runs again after a switch is refused because of a stall.
     */
    private const val PREVIEW_STATS_INTERVAL_MILLIS = 1_000L
}

}

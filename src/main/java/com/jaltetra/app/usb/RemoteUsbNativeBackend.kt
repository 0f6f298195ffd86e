/*
 * Exposes the native USB camera backend as calls into a separately bound service, forwarding each
 * operation over the ICameraNativeService binder interface. Binding starts in the constructor and
 * completes asynchronously: onServiceConnected stores the binder and the remote process id, then
 * reports readiness through onConnected, and any loss callback clears both and reports
 * onDisconnected. Every call goes through remoteCall, which arms a watchdog that kills the remote
 * process if the call overruns its timeout. Descriptors are duplicated before being sent, and
 * capture results come back as a descriptor from which the JPEG bytes are read.
 */
package com.jaltetra.app.usb

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Log
import android.view.Surface
import com.jaltetra.app.camera.ipc.ICameraNativeService
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Instances come only from bind, and calls made before onConnected fires throw because no service
 * is stored yet.
 */
internal class RemoteUsbNativeBackend private constructor(
    context: Context,
    private val onConnected: (RemoteUsbNativeBackend) -> Unit,
    private val onDisconnected: () -> Unit,
) : UsbNativeBackend, AutoCloseable, ServiceConnection {

    private val appContext = context.applicationContext
    /**
     * Single daemon thread that runs the timeout tasks scheduled by remoteCall; as a daemon it
     * does not keep the process alive, and close shuts it down.
     */
    private val watchdog = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "JalteTra-CameraWatchdog").apply { isDaemon = true }
    }

    /**
     * service and servicePid are always set and cleared together, and remoteCall reads them
     * without locking, hence volatile; a servicePid of 0 makes remoteCall skip the watchdog.
     */
    @Volatile private var service: ICameraNativeService? = null
    @Volatile private var servicePid = 0
    /**
     * Once set by close it never clears, and it suppresses later connection callbacks, loss
     * reporting and pending watchdog kills.
     */
    @Volatile private var closed = false

    /**
     * Success only means the bind request was accepted; service stays null until
     * onServiceConnected runs. A refused bind still holds the connection, so close releases it
     * and the watchdog before construction throws.
     */
    init {
        val bound = appContext.bindService(
            Intent(appContext, CameraNativeService::class.java),
            this,
            Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT,
        )
        if (!bound) {
            close()
            throw IllegalStateException("unable to bind the camera native service")
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        if (closed || binder == null) return
        val connectedService = ICameraNativeService.Stub.asInterface(binder)
        service = connectedService
        // service is set before this call so that, if fetching the remote process id fails,
        // handleServiceLoss sees a live service, clears it and reports onDisconnected; onConnected
        // is then never called for this binder.
        servicePid = runCatching { connectedService.processId() }.getOrElse {
            handleServiceLoss()
            return
        }
        onConnected(this)
    }

    /**
     * All three loss paths share one handler, whose null check reports onDisconnected at most once
     * per connection even if several of these arrive.
     */
    override fun onServiceDisconnected(name: ComponentName?) = handleServiceLoss()
    override fun onBindingDied(name: ComponentName?) = handleServiceLoss()
    override fun onNullBinding(name: ComponentName?) = handleServiceLoss()

    override fun close() {
        if (closed) return
        // Set first so that connection callbacks arriving during or after teardown return early,
        // and any watchdog task that runs now sees closed and skips the kill.
        closed = true
        service = null
        servicePid = 0
        // shutdownNow drops pending timeout tasks; later remoteCall invocations fail earlier in
        // requireService because service is now null.
        watchdog.shutdownNow()
        // Any exception from unbinding is discarded so close always completes.
        runCatching { appContext.unbindService(this) }
    }

    override fun version(): String = remoteCall("version", QUICK_CALL_TIMEOUT_MILLISECONDS) { it.version() }

    /**
     * With waitForDisconnect set the timeout is null, so remoteCall arms no watchdog and the call
     * may block indefinitely; otherwise the 10-second session limit applies.
     */
    override fun probe(systemFd: Int, waitForDisconnect: Boolean): String =
        withDuplicatedFd(systemFd) { descriptor ->
            remoteCall(
                "probe",
                timeoutMilliseconds = if (waitForDisconnect) null else SESSION_CALL_TIMEOUT_MILLISECONDS,
            ) { it.probe(descriptor, waitForDisconnect) }
        }

    override fun startPreview(
        systemFd: Int,
        pixelFormat: Int,
        width: Int,
        height: Int,
        fps: Int,
    ): Long = withDuplicatedFd(systemFd) { descriptor ->
        remoteCall("startPreview", SESSION_CALL_TIMEOUT_MILLISECONDS) {
            it.startPreview(descriptor, pixelFormat, width, height, fps)
        }
    }

    override fun startPreviewRecording(
        sessionHandle: Long,
        outputFd: Int,
        codecName: String,
        colorFormat: Int,
        bitRate: Int,
        interpolationAlgorithm: Int,
        outputWidth: Int,
        outputHeight: Int,
        temporalInterpolationAlgorithm: Int,
        watermarkRgba: ByteArray,
        watermarkWidth: Int,
        watermarkHeight: Int,
        watermarkPosition: Int,
    ): String = withDuplicatedFd(outputFd) { descriptor ->
        remoteCall("startPreviewRecording", SESSION_CALL_TIMEOUT_MILLISECONDS) {
            it.startPreviewRecording(
                sessionHandle,
                descriptor,
                codecName,
                colorFormat,
                bitRate,
                interpolationAlgorithm,
                outputWidth,
                outputHeight,
                temporalInterpolationAlgorithm,
                watermarkRgba,
                watermarkWidth,
                watermarkHeight,
                watermarkPosition,
            )
        }
    }

    override fun updatePreviewRecordingWatermark(
        sessionHandle: Long,
        watermarkRgba: ByteArray,
        watermarkWidth: Int,
        watermarkHeight: Int,
        watermarkPosition: Int,
    ): String = remoteCall("updatePreviewRecordingWatermark", QUICK_CALL_TIMEOUT_MILLISECONDS) {
        it.updatePreviewRecordingWatermark(sessionHandle, watermarkRgba, watermarkWidth, watermarkHeight, watermarkPosition)
    }

    override fun previewRecordingReport(sessionHandle: Long): String =
        remoteCall("previewRecordingReport", QUICK_CALL_TIMEOUT_MILLISECONDS) { it.previewRecordingReport(sessionHandle) }

    override fun previewControls(sessionHandle: Long): String =
        remoteCall("previewControls", QUICK_CALL_TIMEOUT_MILLISECONDS) { it.previewControls(sessionHandle) }

    override fun setPreviewControl(sessionHandle: Long, controlId: Int, value: Int): String =
        remoteCall("setPreviewControl", QUICK_CALL_TIMEOUT_MILLISECONDS) { it.setPreviewControl(sessionHandle, controlId, value) }

    override fun stopPreviewRecording(sessionHandle: Long): String =
        remoteCall("stopPreviewRecording", SESSION_CALL_TIMEOUT_MILLISECONDS) { it.stopPreviewRecording(sessionHandle) }

    override fun capturePreviewJpeg(
        sessionHandle: Long,
        quality: Int,
        timeoutMilliseconds: Int,
        interpolationAlgorithm: Int,
        outputWidth: Int,
        outputHeight: Int,
    ): ByteArray {
        // The watchdog allows the capture's own timeout plus a 3-second margin, so the remote side
        // can reach its own limit and return first; for example 5000 ms gives an 8000 ms watchdog.
        val payload = remoteCall(
            "capturePreviewJpeg",
            timeoutMilliseconds + CAPTURE_TIMEOUT_MARGIN_MILLISECONDS,
        ) {
            it.capturePreviewJpeg(
                sessionHandle,
                quality,
                timeoutMilliseconds,
                interpolationAlgorithm,
                outputWidth,
                outputHeight,
            )
        }
        // The remote returns a descriptor; readPayload reads it to end of stream with no size cap
        // and closes it afterwards.
        return payload.readPayload()
    }

    override fun captureAiPhotoStackJpeg(
        sessionHandle: Long,
        quality: Int,
        frameCount: Int,
        mode: Int,
        timeoutMilliseconds: Int,
        interpolationAlgorithm: Int,
        outputWidth: Int,
        outputHeight: Int,
    ): Array<ByteArray> {
        val payload = remoteCall(
            "captureAiPhotoStackJpeg",
            timeoutMilliseconds + CAPTURE_TIMEOUT_MARGIN_MILLISECONDS,
        ) {
            it.captureAiPhotoStackJpeg(
                sessionHandle,
                quality,
                frameCount,
                mode,
                timeoutMilliseconds,
                interpolationAlgorithm,
                outputWidth,
                outputHeight,
            )
        }
        return payload.readPayloadArray()
    }

    override fun capturePreviewRestorationPair(
        sessionHandle: Long,
        timeoutMilliseconds: Int,
    ): Array<ByteArray> {
        val payload = remoteCall(
            "capturePreviewRestorationPair",
            timeoutMilliseconds + CAPTURE_TIMEOUT_MARGIN_MILLISECONDS,
        ) { it.capturePreviewRestorationPair(sessionHandle, timeoutMilliseconds) }
        return payload.readPayloadArray()
    }

    override fun setPreviewRestorationEnabled(sessionHandle: Long, enabled: Boolean): String = remoteCall(
        "setPreviewRestorationEnabled",
        QUICK_CALL_TIMEOUT_MILLISECONDS,
    ) {
        it.setPreviewRestorationEnabled(sessionHandle, enabled)
    }

    override fun previewReport(sessionHandle: Long): String =
        remoteCall("previewReport", QUICK_CALL_TIMEOUT_MILLISECONDS) { it.previewReport(sessionHandle) }

    override fun previewActualFps(sessionHandle: Long): Double =
        remoteCall("previewActualFps", QUICK_CALL_TIMEOUT_MILLISECONDS) { it.previewActualFps(sessionHandle) }

    override fun previewHardwareTriggerEnabled(sessionHandle: Long): Boolean = remoteCall(
        "previewHardwareTriggerEnabled",
        QUICK_CALL_TIMEOUT_MILLISECONDS,
    ) {
        it.previewHardwareTriggerEnabled(sessionHandle)
    }

    override fun previewHardwareTriggerSequence(sessionHandle: Long): Long = remoteCall(
        "previewHardwareTriggerSequence",
        QUICK_CALL_TIMEOUT_MILLISECONDS,
    ) {
        it.previewHardwareTriggerSequence(sessionHandle)
    }

    override fun setPreviewSurface(sessionHandle: Long, surface: Surface?) =
        remoteCall("setPreviewSurface", QUICK_CALL_TIMEOUT_MILLISECONDS) { it.setPreviewSurface(sessionHandle, surface) }

    override fun previewProfiles(sessionHandle: Long): String =
        remoteCall("previewProfiles", QUICK_CALL_TIMEOUT_MILLISECONDS) { it.previewProfiles(sessionHandle) }

    override fun stopPreview(sessionHandle: Long): String =
        remoteCall("stopPreview", SESSION_CALL_TIMEOUT_MILLISECONDS) { it.stopPreview(sessionHandle) }

    /**
     * Throws when not yet connected, after a loss, or after close, so callers get an
     * IllegalStateException instead of a null dereference.
     */
    private fun requireService(): ICameraNativeService =
        service ?: throw IllegalStateException("camera native service is disconnected")

    private fun handleServiceLoss() {
        // Ignores losses after close, and a repeated loss report for a connection already cleared.
        if (closed || service == null) return
        service = null
        servicePid = 0
        onDisconnected()
    }

    // Kills the remote camera process if the call is still running when the timeout elapses.
    private fun <T> remoteCall(operation: String, timeoutMilliseconds: Long?, block: (ICameraNativeService) -> T): T {
        // Captured once so the watchdog can later check that the same binder is still current.
        val target = requireService()
        // Read once; a reconnect to a new process changes servicePid, and the watchdog's
        // comparison then keeps a stale task from killing the new process.
        val pid = servicePid
        // Raises very short timeouts to 1000 ms: a capture timeoutMilliseconds of -2500 gives
        // -2500 + 3000 = 500, which becomes 1000. A null timeout stays null.
        val watchdogTimeout = timeoutMilliseconds?.coerceAtLeast(MINIMUM_TIMEOUT_MILLISECONDS)
        // No watchdog when there is no timeout, no known process id, or the service runs in this
        // process, since killing that pid would kill the caller itself.
        val watchdogTask = if (watchdogTimeout == null || pid <= 0 || pid == Process.myPid()) {
            null
        } else {
            watchdog.schedule({
                // Closed, disconnected or replaced connections make the task do nothing.
                if (!closed && service === target && servicePid == pid) {
                    Log.e(
                        LOG_TAG,
                        "Camera process call timed out: operation=$operation, timeoutMs=$watchdogTimeout, pid=$pid",
                    )
                    // Killing the process makes the blocked binder call fail with a remote
                    // exception that propagates out of block to the caller, and the connection's
                    // loss callbacks then clear the service.
                    Process.killProcess(pid)
                }
            }, watchdogTimeout, TimeUnit.MILLISECONDS)
        }
        return try {
            block(target)
        } finally {
            // Runs whether the call returned or threw; cancel(false) does not interrupt a task
            // already running, so a kill that has begun still completes.
            watchdogTask?.cancel(false)
        }
    }

    /**
     * fromFd duplicates the raw descriptor, so the caller keeps ownership of rawFd; use closes
     * only the duplicate once block returns or throws.
     */
    private inline fun <T> withDuplicatedFd(rawFd: Int, block: (ParcelFileDescriptor) -> T): T =
        ParcelFileDescriptor.fromFd(rawFd).use(block)

    private fun ParcelFileDescriptor.readPayload(): ByteArray =
        ParcelFileDescriptor.AutoCloseInputStream(this).use(InputStream::readBytes)

    /**
     * Expects a big-endian int count followed, for each entry, by a big-endian int length and that
     * many bytes; a stream that ends early throws EOFException from readInt or readFully.
     */
    private fun ParcelFileDescriptor.readPayloadArray(): Array<ByteArray> =
        DataInputStream(BufferedInputStream(ParcelFileDescriptor.AutoCloseInputStream(this))).use { input ->
            val count = input.readInt()
            // Bounds the count to 0..16 before allocating the array; zero yields an empty array.
            require(count in 0..MAX_PAYLOAD_COUNT) { "invalid camera payload count: $count" }
            Array(count) { _ ->
                val length = input.readInt()
                // Each entry is limited to 0..128 MiB (128 shl 20 = 134,217,728 bytes) so a
                // corrupt length cannot trigger a huge allocation.
                require(length in 0..MAX_PAYLOAD_BYTES) { "invalid camera payload length: $length" }
                ByteArray(length).also(input::readFully)
            }
        }

    companion object {
        /**
         * Neither fixed limit is changed by the 1000 ms floor in remoteCall, which only affects
         * caller-supplied capture timeouts.
         */
        private const val QUICK_CALL_TIMEOUT_MILLISECONDS = 3_000L
        private const val SESSION_CALL_TIMEOUT_MILLISECONDS = 10_000L
        private const val CAPTURE_TIMEOUT_MARGIN_MILLISECONDS = 3_000L
        private const val MINIMUM_TIMEOUT_MILLISECONDS = 1_000L
        private const val LOG_TAG = "JalteTra-CameraIPC"
        private const val MAX_PAYLOAD_COUNT = 16
        private const val MAX_PAYLOAD_BYTES = 128 shl 20

        /**
         * Starts binding immediately and throws if the bind request is refused; onConnected later
         * receives the same instance returned here.
         */
        fun bind(
            context: Context,
            onConnected: (RemoteUsbNativeBackend) -> Unit,
            onDisconnected: () -> Unit,
        ): RemoteUsbNativeBackend = RemoteUsbNativeBackend(context, onConnected, onDisconnected)
    }
}

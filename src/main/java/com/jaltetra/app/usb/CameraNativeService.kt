/*
 * Binder calls reach the stub below, which maps service handles to Sessions that wrap a native
 * preview handle and delegates each request to NativeUsbProbe. A client must call startPreview
 * first and pass the returned handle to every later call. Unknown or already stopped handles make
 * requireSession throw IllegalStateException. Each Session owns its USB descriptor, preview
 * surface and recording descriptor, and all three are closed by stopPreview, by a failed start or
 * by onDestroy. Capture results come back as the read end of a pipe, which a background thread
 * fills.
 */
package com.jaltetra.app.usb

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.view.Surface
import com.jaltetra.app.camera.ipc.ICameraNativeService
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/** Hosts native USB camera preview sessions and exposes them over binder. */
class CameraNativeService : Service() {
    /**
     * One live preview. nativeHandle is never 0. Once stored here, systemFd stays open until
     * stopSession closes it.
     */
    private data class Session(
        val nativeHandle: Long,
        val systemFd: ParcelFileDescriptor,
        var previewSurface: Surface? = null,
        var recordingFd: ParcelFileDescriptor? = null,
    )

    /**
     * Handles start at 1 and only increase, so 0 is never a valid service handle and a stopped
     * handle is never reused while this instance lives.
     */
    private val nextSessionHandle = AtomicLong(1L)
    /**
     * A concurrent map, because binder calls may arrive on several binder threads at once.
     */
    private val sessions = ConcurrentHashMap<Long, Session>()
    /**
     * The cached pool runs each pipe write on its own thread when others are busy. Daemon threads
     * do not keep the process alive.
     */
    private val pipeWriter: ExecutorService = Executors.newCachedThreadPool { task ->
        Thread(task, "JalteTra-CameraPipe").apply { isDaemon = true }
    }

    private val binder = object : ICameraNativeService.Stub() {
        override fun processId(): Int = Process.myPid()
        override fun version(): String = NativeUsbProbe.version()

        override fun startPreview(
            systemFd: ParcelFileDescriptor,
            pixelFormat: Int,
            width: Int,
            height: Int,
            fps: Int,
        ): Long {
            // Kept outside the try so the catch can tell whether a native session was created and
            // must be stopped.
            var nativeHandle = 0L
            try {
                nativeHandle = NativeUsbProbe.startPreview(systemFd.fd, pixelFormat, width, height, fps)
                // A zero handle counts as failure. The IllegalStateException from check goes
                // through the catch below, like any native error.
                check(nativeHandle != 0L) { "native preview returned an invalid handle" }
                val serviceHandle = nextSessionHandle.getAndIncrement()
                sessions[serviceHandle] = Session(nativeHandle, systemFd)
                return serviceHandle
            } catch (error: Throwable) {
                // Undoes a partial start. The native session is stopped quietly so its error
                // cannot hide the original one.
                if (nativeHandle != 0L) {
                    runCatching { NativeUsbProbe.stopPreview(nativeHandle) }
                }
                // The service owns systemFd once it is passed in, so the descriptor is closed on
                // every failed start.
                systemFd.close()
                throw error
            }
        }

        override fun previewProfiles(sessionHandle: Long): String =
            NativeUsbProbe.previewProfiles(requireSession(sessionHandle).nativeHandle)

        override fun setPreviewSurface(sessionHandle: Long, surface: Surface?) {
            val session = try {
                requireSession(sessionHandle)
            } catch (error: Throwable) {
                surface?.release()
                throw error
            }
            replacePreviewSurface(session, surface)
        }

        override fun setPreviewRestorationEnabled(sessionHandle: Long, enabled: Boolean): String =
            NativeUsbProbe.setPreviewRestorationEnabled(requireSession(sessionHandle).nativeHandle, enabled)

        // The native capture runs on the binder thread, so the call blocks until the JPEG bytes
        // exist. Only the copy into the pipe runs in the background.
        override fun capturePreviewJpeg(
            sessionHandle: Long,
            quality: Int,
            timeoutMilliseconds: Int,
            interpolationAlgorithm: Int,
            outputWidth: Int,
            outputHeight: Int,
        ): ParcelFileDescriptor = payloadPipe(
            NativeUsbProbe.capturePreviewJpeg(
                requireSession(sessionHandle).nativeHandle,
                quality,
                timeoutMilliseconds,
                interpolationAlgorithm,
                outputWidth,
                outputHeight,
            ),
        )

        // The reply holds several byte arrays and uses the count-prefixed framing of
        // payloadArrayPipe.
        override fun captureAiPhotoStackJpeg(
            sessionHandle: Long,
            quality: Int,
            frameCount: Int,
            mode: Int,
            timeoutMilliseconds: Int,
            interpolationAlgorithm: Int,
            outputWidth: Int,
            outputHeight: Int,
        ): ParcelFileDescriptor = payloadArrayPipe(
            NativeUsbProbe.captureAiPhotoStackJpeg(
                requireSession(sessionHandle).nativeHandle,
                quality,
                frameCount,
                mode,
                timeoutMilliseconds,
                interpolationAlgorithm,
                outputWidth,
                outputHeight,
            ),
        )

        override fun capturePreviewRestorationPair(sessionHandle: Long, timeoutMilliseconds: Int): ParcelFileDescriptor =
            payloadArrayPipe(
                NativeUsbProbe.capturePreviewRestorationPair(
                    requireSession(sessionHandle).nativeHandle,
                    timeoutMilliseconds,
                ),
            )

        override fun startPreviewRecording(
            sessionHandle: Long,
            outputFd: ParcelFileDescriptor,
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
        ): String {
            return try {
                val session = requireSession(sessionHandle)
                // A non-null recordingFd marks an active recording. It is set only after the native
                // start returns, so a failed start leaves the session free to retry.
                check(session.recordingFd == null) { "preview recording is already active" }
                NativeUsbProbe.startPreviewRecording(
                    session.nativeHandle,
                    outputFd.fd,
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
                ).also { session.recordingFd = outputFd }
            } catch (error: Throwable) {
                // On any failure, an unknown session or an active recording included, the output
                // descriptor is closed here, because the session never stored it.
                outputFd.close()
                throw error
            }
        }

        override fun updatePreviewRecordingWatermark(
            sessionHandle: Long,
            watermarkRgba: ByteArray,
            watermarkWidth: Int,
            watermarkHeight: Int,
            watermarkPosition: Int,
        ): String = NativeUsbProbe.updatePreviewRecordingWatermark(
            requireSession(sessionHandle).nativeHandle,
            watermarkRgba,
            watermarkWidth,
            watermarkHeight,
            watermarkPosition,
        )

        override fun previewRecordingReport(sessionHandle: Long): String =
            NativeUsbProbe.previewRecordingReport(requireSession(sessionHandle).nativeHandle)

        override fun previewControls(sessionHandle: Long): String =
            NativeUsbProbe.previewControls(requireSession(sessionHandle).nativeHandle)

        override fun setPreviewControl(sessionHandle: Long, controlId: Int, value: Int): String =
            NativeUsbProbe.setPreviewControl(requireSession(sessionHandle).nativeHandle, controlId, value)

        override fun stopPreviewRecording(sessionHandle: Long): String {
            val session = requireSession(sessionHandle)
            return try {
                NativeUsbProbe.stopPreviewRecording(session.nativeHandle)
            } finally {
                session.recordingFd?.close()
                session.recordingFd = null
            }
        }

        override fun previewReport(sessionHandle: Long): String =
            NativeUsbProbe.previewReport(requireSession(sessionHandle).nativeHandle)

        override fun previewActualFps(sessionHandle: Long): Double =
            NativeUsbProbe.previewActualFps(requireSession(sessionHandle).nativeHandle)

        override fun previewHardwareTriggerEnabled(sessionHandle: Long): Boolean =
            NativeUsbProbe.previewHardwareTriggerEnabled(requireSession(sessionHandle).nativeHandle)

        override fun previewHardwareTriggerSequence(sessionHandle: Long): Long =
            NativeUsbProbe.previewHardwareTriggerSequence(requireSession(sessionHandle).nativeHandle)

        override fun stopPreview(sessionHandle: Long): String {
            // The entry is removed before stopping, so when two stopPreview calls race for one
            // handle, only one runs stopSession and the other gets the message.
            val session = sessions.remove(sessionHandle) ?: return "preview session already stopped"
            return stopSession(session)
        }

        override fun probe(systemFd: ParcelFileDescriptor, waitForDisconnect: Boolean): String =
            systemFd.use { NativeUsbProbe.probe(it.fd, waitForDisconnect) }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // runCatching keeps one failing session from stopping the cleanup of the rest.
        sessions.values.forEach { session -> runCatching { stopSession(session) } }
        sessions.clear()
        // shutdown lets pipe writes already queued finish, but accepts no new ones.
        pipeWriter.shutdown()
        super.onDestroy()
    }

    private fun requireSession(sessionHandle: Long): Session =
        sessions[sessionHandle] ?: throw IllegalStateException("preview session is unavailable")

    private fun stopSession(session: Session): String {
        // The surface is detached before the native stop. The finally block then closes every
        // resource even if the native stop throws.
        return try {
            replacePreviewSurface(session, null)
            NativeUsbProbe.stopPreview(session.nativeHandle)
        } finally {
            // This covers the case where replacePreviewSurface threw before it could release the
            // old surface.
            session.previewSurface?.release()
            session.previewSurface = null
            session.recordingFd?.close()
            session.recordingFd = null
            session.systemFd.close()
        }
    }

    private fun replacePreviewSurface(session: Session, surface: Surface?) {
        // The native side is detached before the old surface is released, so it never holds a
        // released surface. Replacing A with B goes: detach, release A, attach B. If attaching B
        // fails, B is released and the session is left with no surface.
        NativeUsbProbe.setPreviewSurface(session.nativeHandle, null)
        session.previewSurface?.release()
        session.previewSurface = null
        if (surface == null) return
        try {
            NativeUsbProbe.setPreviewSurface(session.nativeHandle, surface)
            session.previewSurface = surface
        } catch (error: Throwable) {
            surface.release()
            throw error
        }
    }

    private fun payloadPipe(payload: ByteArray): ParcelFileDescriptor {
        val pipe = ParcelFileDescriptor.createPipe()
        pipeWriter.execute {
            // Closing the write end gives the reader end-of-stream. A payload bigger than the pipe
            // buffer blocks this write until the client reads, which is why it runs on the pool
            // and not the binder thread.
            ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { output -> output.write(payload) }
        }
        return pipe[0]
    }

    // Writes the count, then each payload prefixed by its length.
    private fun payloadArrayPipe(payloads: Array<ByteArray>): ParcelFileDescriptor {
        val pipe = ParcelFileDescriptor.createPipe()
        pipeWriter.execute {
            // DataOutputStream writes big-endian ints. Payloads of 3 and 5 bytes give 4 + 4 + 3 +
            // 4 + 5 = 20 bytes in the pipe.
            DataOutputStream(BufferedOutputStream(ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]))).use { output ->
                output.writeInt(payloads.size)
                payloads.forEach { payload ->
                    output.writeInt(payload.size)
                    output.write(payload)
                }
            }
        }
        return pipe[0]
    }
}

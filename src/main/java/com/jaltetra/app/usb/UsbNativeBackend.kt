/*
 * Declares the calls into a native USB camera backend. Only probe and startPreview take a system
 * file descriptor, and startPreview returns the Long session handle that every other session call
 * takes, so it must run first and stopPreview ends the session. Recording, controls, captures and
 * reports all act on that running preview, and most results come back as strings.
 */
package com.jaltetra.app.usb

import android.os.RemoteException
import android.view.Surface
import java.io.IOException

interface UsbNativeBackend {
    @Throws(RemoteException::class)
    fun version(): String
    /**
     * Works from a file descriptor rather than a session handle, so it can run before any preview
     * has been started.
     */
    @Throws(RemoteException::class, IOException::class)
    fun probe(systemFd: Int, waitForDisconnect: Boolean): String
    @Throws(RemoteException::class)
    fun capturePreviewJpeg(
        sessionHandle: Long,
        quality: Int,
        timeoutMilliseconds: Int,
        interpolationAlgorithm: Int,
        outputWidth: Int,
        outputHeight: Int
    ): ByteArray
    @Throws(RemoteException::class, IOException::class)
    fun capturePreviewRestorationPair(sessionHandle: Long, timeoutMilliseconds: Int): Array<ByteArray>
    @Throws(RemoteException::class, IOException::class)
    fun captureAiPhotoStackJpeg(
        sessionHandle: Long,
        quality: Int,
        frameCount: Int,
        mode: Int,
        timeoutMilliseconds: Int,
        interpolationAlgorithm: Int,
        outputWidth: Int,
        outputHeight: Int
    ): Array<ByteArray>
    @Throws(RemoteException::class)
    fun previewControls(sessionHandle: Long): String
    @Throws(RemoteException::class)
    fun previewProfiles(sessionHandle: Long): String
    @Throws(RemoteException::class)
    fun setPreviewControl(sessionHandle: Long, controlId: Int, value: Int): String
    @Throws(RemoteException::class)
    fun setPreviewRestorationEnabled(sessionHandle: Long, enabled: Boolean): String

    /**
     * The zero defaults let a caller pass only the descriptor, and the handle returned here is
     * what all later session calls need.
     */
    @Throws(RemoteException::class, IOException::class)
    fun startPreview(
        systemFd: Int,
        pixelFormat: Int = 0,
        width: Int = 0,
        height: Int = 0,
        fps: Int = 0
    ): Long
    fun setPreviewSurface(sessionHandle: Long, surface: Surface?)
    @Throws(RemoteException::class)
    fun stopPreview(sessionHandle: Long): String
    @Throws(RemoteException::class)
    fun previewActualFps(sessionHandle: Long): Double
    @Throws(RemoteException::class)
    fun previewReport(sessionHandle: Long): String
    @Throws(RemoteException::class)
    fun previewHardwareTriggerEnabled(sessionHandle: Long): Boolean
    @Throws(RemoteException::class)
    fun previewHardwareTriggerSequence(sessionHandle: Long): Long

    /**
     * Needs a handle from startPreview, so recording always runs on top of a live preview; the
     * watermark is raw RGBA bytes sized by watermarkWidth and watermarkHeight.
     */
    @Throws(RemoteException::class, IOException::class)
    fun startPreviewRecording(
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
        watermarkPosition: Int
    ): String

    /**
     * Takes the same watermark arguments as startPreviewRecording and applies them to a recording
     * already running on this session.
     */
    @Throws(RemoteException::class)
    fun updatePreviewRecordingWatermark(
        sessionHandle: Long,
        watermarkRgba: ByteArray,
        watermarkWidth: Int,
        watermarkHeight: Int,
        watermarkPosition: Int
    ): String

    @Throws(RemoteException::class)
    fun stopPreviewRecording(sessionHandle: Long): String

    @Throws(RemoteException::class)
    fun previewRecordingReport(sessionHandle: Long): String
}

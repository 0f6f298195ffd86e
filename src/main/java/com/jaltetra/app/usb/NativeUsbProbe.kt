/*
 * Declares the JNI entry points into the jaltetra_usb_probe library and loads that library once,
 * when the object is first accessed. Every function is external, so its body is native code; the
 * Kotlin side only fixes names, parameter order and types, which must match the native exports.
 * Calls take either a raw USB file descriptor, as the probes and startPreview do, or the Long
 * session handle from startPreview; the self-tests take neither.
 */
package com.jaltetra.app.usb

import android.view.Surface

internal object NativeUsbProbe {
    external fun probe(systemFd: Int, waitForDisconnect: Boolean): String
    external fun probeUvc(systemFd: Int): String

    external fun probeUvcStream(
        systemFd: Int,
        targetFrames: Int,
        frameTimeoutMilliseconds: Int,
        preferLowestResolution: Boolean,
        expectDisconnect: Boolean,
        eventThreadNice: Int,
    ): String

    external fun eventLoopLifecycleSelfTest(
        iterations: Int,
        eventThreadNice: Int,
    ): String

    external fun previewPipelineSelfTest(): String

    /**
     * Kotlin fills the zero defaults at the call site, so native code always receives five Ints,
     * with zero wherever a caller omitted one.
     */
    external fun startPreview(
        systemFd: Int,
        pixelFormat: Int = 0,
        width: Int = 0,
        height: Int = 0,
        fps: Int = 0,
    ): Long
    external fun previewProfiles(sessionHandle: Long): String
    external fun setPreviewSurface(sessionHandle: Long, surface: Surface?): Unit
    external fun setPreviewRestorationEnabled(sessionHandle: Long, enabled: Boolean): String
    external fun capturePreviewJpeg(
        sessionHandle: Long,
        quality: Int,
        timeoutMilliseconds: Int,
        interpolationAlgorithm: Int,
        outputWidth: Int,
        outputHeight: Int,
    ): ByteArray
    external fun captureAiPhotoStackJpeg(
        sessionHandle: Long,
        quality: Int,
        frameCount: Int,
        mode: Int,
        timeoutMilliseconds: Int,
        interpolationAlgorithm: Int,
        outputWidth: Int,
        outputHeight: Int,
    ): Array<ByteArray>
    external fun capturePreviewRestorationPair(
        sessionHandle: Long,
        timeoutMilliseconds: Int,
    ): Array<ByteArray>
    /**
     * watermarkRgba is nullable here, unlike in LocalUsbNativeBackend's override, so only direct
     * callers can pass null.
     */
    external fun startPreviewRecording(
        sessionHandle: Long,
        outputFd: Int,
        codecName: String,
        colorFormat: Int,
        bitRate: Int,
        interpolationAlgorithm: Int,
        outputWidth: Int,
        outputHeight: Int,
        temporalInterpolationAlgorithm: Int,
        watermarkRgba: ByteArray?,
        watermarkWidth: Int,
        watermarkHeight: Int,
        watermarkPosition: Int,
    ): String
    external fun updatePreviewRecordingWatermark(
        sessionHandle: Long,
        watermarkRgba: ByteArray?,
        watermarkWidth: Int,
        watermarkHeight: Int,
        watermarkPosition: Int,
    ): String
    external fun previewRecordingReport(sessionHandle: Long): String
    external fun previewControls(sessionHandle: Long): String
    external fun setPreviewControl(sessionHandle: Long, controlId: Int, value: Int): String
    /**
     * LocalUsbNativeBackend does not forward this, so it is reached only by calling this object
     * directly.
     */
    external fun setFocusAssessmentEnabled(sessionHandle: Long, enabled: Boolean): Unit
    external fun stopPreviewRecording(sessionHandle: Long): String
    external fun previewReport(sessionHandle: Long): String
    external fun previewActualFps(sessionHandle: Long): Double
    external fun previewHardwareTriggerEnabled(sessionHandle: Long): Boolean
    external fun previewHardwareTriggerSequence(sessionHandle: Long): Long
    external fun stopPreview(sessionHandle: Long): String
    /**
     * Also not forwarded by LocalUsbNativeBackend.
     */
    external fun setPreviewInterpolation(
        sessionHandle: Long,
        interpolationAlgorithm: Int,
        outputWidth: Int,
        outputHeight: Int,
    )
    external fun version(): String

    /**
     * Kotlin runs this block on first access to the object, before any external function can be
     * called, so the library is always loaded first. If it cannot be found, System.loadLibrary
     * throws UnsatisfiedLinkError and no call on this object works.
     */
    init {
        System.loadLibrary("jaltetra_usb_probe")
    }
}

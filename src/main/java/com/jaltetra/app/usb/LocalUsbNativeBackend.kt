/*
 * Implements UsbNativeBackend by handing every call straight to NativeUsbProbe, with the same
 * arguments in the same order, and returning its result unchanged. No checks, conversion or state
 * live here. A caller first calls startPreview with a USB file descriptor. The Long it returns is
 * then passed as sessionHandle to the other calls. NativeUsbProbe is an object, so the first call
 * made through this backend runs its init block, which loads the native library before any
 * external function runs.
 */
package com.jaltetra.app.usb

import android.view.Surface

/**
 * A stateless singleton, so every caller shares one forwarding path and nothing here needs locking
 * or cleanup.
 */
internal object LocalUsbNativeBackend : UsbNativeBackend {
    override fun version(): String = NativeUsbProbe.version()

    /**
     * All five values are passed explicitly, so the zero defaults declared on
     * NativeUsbProbe.startPreview never apply through this path.
     */
    override fun startPreview(
        systemFd: Int,
        pixelFormat: Int,
        width: Int,
        height: Int,
        fps: Int,
    ): Long = NativeUsbProbe.startPreview(systemFd, pixelFormat, width, height, fps)

    override fun previewProfiles(sessionHandle: Long): String =
        NativeUsbProbe.previewProfiles(sessionHandle)

    /**
     * The nullable surface is passed on as is, so null reaches native code unchanged.
     */
    override fun setPreviewSurface(sessionHandle: Long, surface: Surface?) {
        NativeUsbProbe.setPreviewSurface(sessionHandle, surface)
    }

    override fun setPreviewRestorationEnabled(sessionHandle: Long, enabled: Boolean): String =
        NativeUsbProbe.setPreviewRestorationEnabled(sessionHandle, enabled)

    /**
     * Quality, timeout, interpolation and output size are not range-checked in this layer;
     * whatever the caller gives goes to native code.
     */
    override fun capturePreviewJpeg(
        sessionHandle: Long,
        quality: Int,
        timeoutMilliseconds: Int,
        interpolationAlgorithm: Int,
        outputWidth: Int,
        outputHeight: Int,
    ): ByteArray = NativeUsbProbe.capturePreviewJpeg(
        sessionHandle,
        quality,
        timeoutMilliseconds,
        interpolationAlgorithm,
        outputWidth,
        outputHeight,
    )

    /**
     * Unlike capturePreviewJpeg, this returns an array of JPEG byte arrays; this layer does not
     * check frameCount or mode.
     */
    override fun captureAiPhotoStackJpeg(
        sessionHandle: Long,
        quality: Int,
        frameCount: Int,
        mode: Int,
        timeoutMilliseconds: Int,
        interpolationAlgorithm: Int,
        outputWidth: Int,
        outputHeight: Int,
    ): Array<ByteArray> = NativeUsbProbe.captureAiPhotoStackJpeg(
        sessionHandle,
        quality,
        frameCount,
        mode,
        timeoutMilliseconds,
        interpolationAlgorithm,
        outputWidth,
        outputHeight,
    )

    override fun capturePreviewRestorationPair(
        sessionHandle: Long,
        timeoutMilliseconds: Int,
    ): Array<ByteArray> = NativeUsbProbe.capturePreviewRestorationPair(
        sessionHandle,
        timeoutMilliseconds,
    )

    /**
     * Most parameters are Int, so reordering them here or in NativeUsbProbe still compiles but
     * sends values to the wrong native slots; keep both lists in step. watermarkRgba is non-null
     * in this signature, although the native declaration accepts null, so callers through this
     * backend always supply an array.
     */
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
    ): String = NativeUsbProbe.startPreviewRecording(
        sessionHandle,
        outputFd,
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

    override fun updatePreviewRecordingWatermark(
        sessionHandle: Long,
        watermarkRgba: ByteArray,
        watermarkWidth: Int,
        watermarkHeight: Int,
        watermarkPosition: Int,
    ): String = NativeUsbProbe.updatePreviewRecordingWatermark(
        sessionHandle,
        watermarkRgba,
        watermarkWidth,
        watermarkHeight,
        watermarkPosition,
    )

    override fun previewRecordingReport(sessionHandle: Long): String =
        NativeUsbProbe.previewRecordingReport(sessionHandle)

    override fun previewControls(sessionHandle: Long): String =
        NativeUsbProbe.previewControls(sessionHandle)

    override fun setPreviewControl(sessionHandle: Long, controlId: Int, value: Int): String =
        NativeUsbProbe.setPreviewControl(sessionHandle, controlId, value)

    override fun stopPreviewRecording(sessionHandle: Long): String =
        NativeUsbProbe.stopPreviewRecording(sessionHandle)

    override fun previewReport(sessionHandle: Long): String =
        NativeUsbProbe.previewReport(sessionHandle)

    /**
     * Nothing is cached or rounded here, so each call reads a fresh value from native code.
     */
    override fun previewActualFps(sessionHandle: Long): Double =
        NativeUsbProbe.previewActualFps(sessionHandle)

    override fun previewHardwareTriggerEnabled(sessionHandle: Long): Boolean =
        NativeUsbProbe.previewHardwareTriggerEnabled(sessionHandle)

    override fun previewHardwareTriggerSequence(sessionHandle: Long): Long =
        NativeUsbProbe.previewHardwareTriggerSequence(sessionHandle)

    override fun stopPreview(sessionHandle: Long): String =
        NativeUsbProbe.stopPreview(sessionHandle)

    /**
     * Works on a raw file descriptor, not on a session handle from startPreview.
     */
    override fun probe(systemFd: Int, waitForDisconnect: Boolean): String =
        NativeUsbProbe.probe(systemFd, waitForDisconnect)
}

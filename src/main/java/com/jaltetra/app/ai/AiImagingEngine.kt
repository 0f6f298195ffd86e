/*
 * Decides whether a frame size can use a precision photo stack and runs that stack through the
 * native backend. supportsPrecisionStack is the gate callers check first, because
 * capturePrecisionStack does not recheck size or heap. The capture picks the mode's config, passes
 * it with the interpolation settings to the native call, and parses the third payload, a text
 * report, into the result. shouldKeepProPlus then judges a finished result by its reported timing
 * and fallback reason.
 */
package com.jaltetra.app.ai

import android.os.RemoteException
import com.jaltetra.app.media.SpatialInterpolationConfig
import com.jaltetra.app.usb.LocalUsbNativeBackend
import com.jaltetra.app.usb.UsbNativeBackend
import java.io.IOException

class AiImagingEngine(
    private val maximumHeapBytes: Long = Runtime.getRuntime().maxMemory(),
    private val nativeBackend: UsbNativeBackend = LocalUsbNativeBackend,
) {
    fun supportsPrecisionStack(mode: AiPhotoStackMode, width: Int, height: Int): Boolean {
        if (mode == AiPhotoStackMode.Off || width <= 0 || height <= 0) {
            return false
        }
        val config = config(mode)
        // The product is taken as Long so it cannot overflow Int. For example, 800x600 is 480,000
        // pixels, which fails Pro+ (limit 307,200) but passes Pro (limit 1,228,800).
        if (width.toLong() * height.toLong() > config.maximumInputPixels) {
            return false
        }
        // Pro+ also needs a heap limit of at least 192 MiB, while Pro has no heap requirement.
        return mode != AiPhotoStackMode.ProPlus ||
            maximumHeapBytes >= PRO_PLUS_MINIMUM_HEAP_BYTES
    }

    @Throws(RemoteException::class, IOException::class)
    fun capturePrecisionStack(
        mode: AiPhotoStackMode,
        sessionHandle: Long,
        jpegQuality: Int,
        interpolation: SpatialInterpolationConfig,
    ): AiPhotoStackResult {
        // Off has no config, so this throws IllegalStateException before any native work starts.
        check(mode != AiPhotoStackMode.Off) { "AI photo stack mode is disabled" }
        val config = config(mode)
        val payloads = nativeBackend.captureAiPhotoStackJpeg(
            sessionHandle,
            jpegQuality,
            config.frameCount,
            mode.nativeValue,
            config.timeoutMilliseconds,
            interpolation.algorithm.nativeValue,
            interpolation.outputWidth,
            interpolation.outputHeight,
        )
        // Payloads are positional: fused JPEG, then reference JPEG, then the UTF-8 report.
        check(payloads.size == RESULT_PAYLOAD_COUNT) {
            "Native AI photo stack returned ${payloads.size} payloads"
        }
        val report = payloads[2].toString(Charsets.UTF_8)
        // The output size is required, so a report without it fails the whole capture. Timing and
        // fallback reason are optional and become null when missing.
        val outputSize = OUTPUT_SIZE.find(report)
            ?: error("Native AI photo stack did not report its output size")
        return AiPhotoStackResult(
            fusedJpeg = payloads[0],
            referenceJpeg = payloads[1],
            report = report,
            effectiveMode = if (report.startsWith("AI Precision Stack Pro+")) {
                AiPhotoStackMode.ProPlus
            } else {
                AiPhotoStackMode.Pro
            },
            totalMilliseconds = TOTAL_MILLISECONDS.find(report)
                ?.groupValues
                ?.getOrNull(1)
                ?.toDoubleOrNull(),
            fallbackReason = FALLBACK_REASON.find(report)
                ?.groupValues
                ?.getOrNull(1)
                ?.takeIf { it != "none" },
            outputWidth = outputSize.groupValues[1].toInt(),
            outputHeight = outputSize.groupValues[2].toInt(),
        )
    }

    fun shouldKeepProPlus(result: AiPhotoStackResult): Boolean {
        // Pro+ is never kept when the report gave no total time.
        val elapsed = result.totalMilliseconds ?: return false
        return elapsed <= PRO_PLUS_MAXIMUM_TOTAL_MILLISECONDS &&
            (
                result.effectiveMode == AiPhotoStackMode.ProPlus ||
                    result.fallbackReason in CONTENT_DEPENDENT_FALLBACK_REASONS
                )
    }

    private fun config(mode: AiPhotoStackMode): AiPhotoStackConfig =
        when (mode) {
            AiPhotoStackMode.Pro -> PRO_CONFIG
            AiPhotoStackMode.ProPlus -> PRO_PLUS_CONFIG
            AiPhotoStackMode.Off -> error("AI photo stack mode is disabled")
        }

    private companion object {
        const val RESULT_PAYLOAD_COUNT = 3
        const val PRO_PLUS_MINIMUM_HEAP_BYTES = 192L * 1024L * 1024L
        // Pro+ is kept only when the stack finished within this time budget.
        // Fallbacks caused by scene content also keep Pro+.
        const val PRO_PLUS_MAXIMUM_TOTAL_MILLISECONDS = 5_000.0
        val PRO_CONFIG = AiPhotoStackConfig(
            frameCount = 8,
            timeoutMilliseconds = 5_000,
            maximumInputPixels = 1_280L * 960L,
        )
        val PRO_PLUS_CONFIG = AiPhotoStackConfig(
            frameCount = 12,
            timeoutMilliseconds = 7_000,
            maximumInputPixels = 640L * 480L,
        )
        val TOTAL_MILLISECONDS = Regex("""total ms ([0-9]+(?:\.[0-9]+)?)""")
        /**
         * The lazy match stops at the first " · captured", so "fallback reason none · captured"
         * captures "none".
         */
        val FALLBACK_REASON = Regex("""fallback reason (.*?) · captured""")
        val OUTPUT_SIZE = Regex("""output ([0-9]+)x([0-9]+)""")
        /**
         * These strings must match the report text exactly, and any other fallback reason drops
         * Pro+.
         */
        val CONTENT_DEPENDENT_FALLBACK_REASONS = setOf(
            "Not enough distinct subpixel frames for AI 2x reconstruction",
            "AI 2x reconstruction coverage is too low",
        )
    }
}

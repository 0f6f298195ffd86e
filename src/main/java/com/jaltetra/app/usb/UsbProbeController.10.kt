/*
 * Declares the types that UsbProbeController, an AutoCloseable, uses to carry state: anchored
 * regexes that parse single text lines describing a preview mode or a restoration report, enums
 * naming which step of a photo or recording operation failed, and records for a stream profile
 * tied to a device, an active recording, a captured photo and a parsed preview configuration.
 */
package com.jaltetra.app.usb

import com.jaltetra.app.ai.AiPhotoStackMode
import com.jaltetra.app.media.VideoStore
import com.jaltetra.app.media.WatermarkConfig

class UsbProbeController : AutoCloseable {
    private companion object {
        /**
         * The size stays one capture group, so "1280x720 MJPEG @ 30fps" yields "1280x720", "MJPEG"
         * and "30"; the size must still be split on 'x'.
         */
        val PREVIEW_CONFIGURATION = Regex("""^([0-9]+x[0-9]+)\s+([A-Z0-9]+)\s+@\s+([0-9]+)fps$""")
        val RESTORATION_STATUS = Regex("""^status=(.+)$""")
        val RESTORATION_COUNTS = Regex("""^counts=accepted:(\d+)\s+unverified:(\d+)$""")
        /**
         * All four fields are required in this order, so a line missing any of them does not
         * match.
         */
        val RESTORATION_TIMING = Regex("""^timing=total:(\d+)\s+deletions:(\d+)ms\s+validation:(\d+)ms\s+classifies:(\d+)$""")
    }

    private enum class PhotoFailureStage { CAPTURE, SAVE }

    private enum class RecordingStartFailureStage { STORAGE, ENCODER }

    private enum class RecordingStopFailureStage { STATE, ENCODER, PUBLISH, DISCARD }

    private data class RememberedProfile(
        val deviceName: String,
        val profile: UvcStreamProfile,
    )

    enum class StreamHealthReason {
        TRANSPORT_STALLED,
        NO_COMPLETE_FRAMES,
    }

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

}

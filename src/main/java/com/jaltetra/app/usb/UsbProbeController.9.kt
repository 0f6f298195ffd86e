/*
 * Declares a USB probe controller that can be closed, holding a private description of one active
 * preview session. That description bundles the open UsbDeviceConnection, a native handle and the
 * negotiated stream format with mutable runtime state covering profiles, capture, recording,
 * enhancement, stream health, UVC controls and hardware triggers.
 */
package com.jaltetra.app.usb

import android.hardware.usb.UsbDeviceConnection
import com.jaltetra.app.ai.AiPhotoStackMode

/**
 * Because it implements AutoCloseable, callers can wrap it in Kotlin's use block so close runs
 * even on exceptions.
 */
class UsbProbeController : AutoCloseable {

    /**
     * Private, so only this class names a cause; ActivePreview stores it as nullable beside
     * streamHealthMessage.
     */
    private enum class StreamHealthReason {
        TRANSPORT_STALLED,
        NO_COMPLETE_FRAMES,
    }

    /**
     * As a data class, its var fields and mutable map count in equals and hashCode, so these
     * change as state mutates; copy() is shallow and shares the connection and
     * pendingControlValues map.
     */
    private data class ActivePreview(
        val connection: UsbDeviceConnection,
        val nativeHandle: Long,
        val device: UsbDeviceSummary,
        val width: Int,
        val height: Int,
        val fps: Int,
        val currentProfile: UvcStreamProfile,
        val availableProfiles: List<UvcStreamProfile>,
        var nativeReport: String,
        var isSwitchingProfile: Boolean,
        var actualFps: Double,
        var transportActivityCount: Long,
        var lastTransportProgressElapsedRealtime: Long,
        var statsTick: Long,
        var photoCaptureState: PhotoCaptureState,
        var videoRecordingState: VideoRecordingState,
        var frozenFrameState: FrozenFrameState,
        var previewEnhancementEnabled: Boolean,
        var previewEnhancementError: String?,
        var previewEnhancementErrorSerial: Long,
        var streamHealthMessage: String?,
        var streamHealthReason: StreamHealthReason?,
        var profileSwitchHealthSamplesRemaining: Int,
        var aiPhotoStackMode: AiPhotoStackMode,
        var uvcControls: List<UvcControlState>,
        var uvcControlError: String?,
        val pendingControlValues: MutableMap<Int, Int>,
        var controlUpdateScheduled: Boolean,
        var activeRecording: ActiveRecording?,
        val hardwareTriggerEnabled: Boolean,
        var lastHardwareTriggerSequence: Long,
    )

}

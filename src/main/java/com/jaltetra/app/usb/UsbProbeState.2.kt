/*
 * Models a USB camera session as a closed set of states, each holding only the data known at that
 * stage; because the interface is sealed, a `when` expression over it must handle every case.
 */
package com.jaltetra.app.usb

import com.jaltetra.app.ai.AiPhotoStackMode

sealed interface UsbProbeState {
    data object Idle : UsbProbeState

    data object Searching : UsbProbeState

    data class DeviceAvailable(
        val device: UsbDeviceSummary,
    ) : UsbProbeState

    data class PermissionPending(
        val device: UsbDeviceSummary,
    ) : UsbProbeState

    data class Opening(
        val device: UsbDeviceSummary,
    ) : UsbProbeState

    /**
     * Ready and Previewing both carry nativeReport beside the device summary.
     */
    data class Ready(
        val device: UsbDeviceSummary,
        val nativeReport: String,
    ) : UsbProbeState

    /**
     * As a data class, changing any single field through copy, such as isSwitchingProfile, gives a
     * new state that compares unequal to the old one.
     */
    data class Previewing(
        val device: UsbDeviceSummary,
        val nativeReport: String,
        val width: Int,
        val height: Int,
        val fps: Int,
        val currentProfile: UvcStreamProfile,
        val availableProfiles: List<UvcStreamProfile>,
        val isSwitchingProfile: Boolean,
        val actualFps: Double,
        val photoCaptureState: PhotoCaptureState,
        val videoRecordingState: VideoRecordingState,
        val frozenFrameState: FrozenFrameState,
        val previewEnhancementEnabled: Boolean,
        val previewEnhancementStats: PreviewEnhancementStats?,
        val previewEnhancementError: String?,
        val streamHealthMessage: String?,
        val aiPhotoStackMode: AiPhotoStackMode,
        val aiPhotoStackProAvailable: Boolean,
        val aiPhotoStackProPlusAvailable: Boolean,
        val uvcControls: List<UvcControlState>,
        val uvcControlError: String?,
    ) : UsbProbeState

    /**
     * Error carries no device summary, only the message and recovery strings.
     */
    data class Error(
        val message: String,
        val recovery: String,
    ) : UsbProbeState
}

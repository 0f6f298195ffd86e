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

/*
 * Decides whether a stream profile switch must be refused, checking conditions in a fixed order
 * and reporting only the first that applies; each state type says which of its own phases block a
 * switch.
 */

internal fun PhotoCaptureState.blocksProfileSwitch() =
    this is PhotoCaptureState.Capturing ||
        this is PhotoCaptureState.AiProcessing

internal fun VideoRecordingState.blocksProfileSwitch() =
    this is VideoRecordingState.Starting ||
        this is VideoRecordingState.Recording ||
        this is VideoRecordingState.Stopping

internal fun FrozenFrameState.blocksProfileSwitch() =
    this is FrozenFrameState.Capturing ||
        this is FrozenFrameState.Frozen

internal fun profileSwitchBlockReason(
    isSwitchingProfile: Boolean,
    currentProfile: UvcStreamProfile,
    availableProfiles: List<UvcStreamProfile>,
    requestedProfile: UvcStreamProfile,
    photoCaptureState: PhotoCaptureState,
    videoRecordingState: VideoRecordingState,
    frozenFrameState: FrozenFrameState,
    hasActiveRecording: Boolean,
): ProfileSwitchBlockReason? =
    when {
        // Order matters: a switch already running outranks every other reason, and asking for the
        // current profile is reported before the availability or capture checks.
        isSwitchingProfile -> ProfileSwitchBlockReason.SWITCH_IN_PROGRESS
        currentProfile == requestedProfile ->
            ProfileSwitchBlockReason.CURRENT_PROFILE
        requestedProfile !in availableProfiles ->
            ProfileSwitchBlockReason.PROFILE_UNAVAILABLE
        photoCaptureState.blocksProfileSwitch() ->
            ProfileSwitchBlockReason.PHOTO_CAPTURE_ACTIVE
        // The flag blocks even when the recording state reads idle, saved or failed.
        videoRecordingState.blocksProfileSwitch() ||
            hasActiveRecording ->
            ProfileSwitchBlockReason.VIDEO_RECORDING_ACTIVE
        frozenFrameState.blocksProfileSwitch() ->
            ProfileSwitchBlockReason.FROZEN_FRAME_ACTIVE
        else -> null
    }

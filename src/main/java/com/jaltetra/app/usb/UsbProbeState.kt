/*
 * Decides whether a stream profile switch must be refused, checking conditions in a fixed order
 * and reporting only the first that applies; each state type says which of its own phases block a
 * switch.
 */
package com.jaltetra.app.usb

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

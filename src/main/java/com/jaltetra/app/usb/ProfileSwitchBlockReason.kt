/*
 * Each value names one condition that stops a profile switch.
 */
package com.jaltetra.app.usb

internal enum class ProfileSwitchBlockReason {
    SWITCH_IN_PROGRESS,
    CURRENT_PROFILE,
    PROFILE_UNAVAILABLE,
    PHOTO_CAPTURE_ACTIVE,
    VIDEO_RECORDING_ACTIVE,
    FROZEN_FRAME_ACTIVE,
}

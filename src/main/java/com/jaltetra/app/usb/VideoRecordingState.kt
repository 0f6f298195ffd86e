/*
 * Phases of a video recording, running from idle through starting, recording and stopping to saved
 * or failed.
 */
package com.jaltetra.app.usb

sealed interface VideoRecordingState {
    data object Idle : VideoRecordingState
    data object Starting : VideoRecordingState

    data class Recording(val elapsedMilliseconds: Long) : VideoRecordingState
    data object Stopping : VideoRecordingState
    data class Saved(val displayName: String) : VideoRecordingState
    data class Failed(val message: String) : VideoRecordingState
}

/*
 * Tracks photo capture as a sealed set of states, so an exhaustive when must handle every case.
 * In-progress states carry their PhotoCaptureSource, defaulting to SCREEN. Saved keeps nullable AI
 * mode and notice, which stay null unless set.
 */
package com.jaltetra.app.usb

import com.jaltetra.app.ai.AiPhotoStackMode

sealed interface PhotoCaptureState {
    data object Idle : PhotoCaptureState
    data class Capturing(
        val source: PhotoCaptureSource = PhotoCaptureSource.SCREEN,
    ) : PhotoCaptureState

    data class AiProcessing(
        val mode: AiPhotoStackMode,
        val source: PhotoCaptureSource = PhotoCaptureSource.SCREEN,
    ) : PhotoCaptureState

    data class Saved(
        val displayName: String,
        val aiProcessed: Boolean = false,
        val aiMode: AiPhotoStackMode? = null,
        val notice: String? = null,
    ) : PhotoCaptureState
    data class Failed(val message: String) : PhotoCaptureState
}

/*
 * Unit-tests plain rule functions of the USB session without Robolectric. They cover which reason,
 * if any, blocks a preview profile switch, which tracked device name is missing from the known
 * set, whether the app owns a camera session, whether transport progress is recent, and how fields
 * are read from native report text. Most switch cases pair the condition for the expected reason
 * with one for a later reason, so they pin the order in which reasons win.
 */
package com.jaltetra.app.usb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UsbSessionRulesTest {
    private val current = UvcStreamProfile(2, "MJPEG", 640, 480, 30)
    private val other = UvcStreamProfile(2, "MJPEG", 1280, 960, 30)

    /**
     * The defaults describe an idle session asking for the other listed profile, which is not
     * blocked; each case overrides only what it needs.
     */
    private fun reason(
        switching: Boolean = false,
        requested: UvcStreamProfile = other,
        photo: PhotoCaptureState = PhotoCaptureState.Idle,
        video: VideoRecordingState = VideoRecordingState.Idle,
        frozen: FrozenFrameState = FrozenFrameState.Live,
        activeRecording: Boolean = false,
    ) = profileSwitchBlockReason(switching, current, listOf(current, other), requested, photo, video, frozen, activeRecording)

    @Test
    fun profileSwitchIsRefusedForTheFirstReasonInOrder() {
        assertNull(reason())
        // A switch in progress wins even when the current profile is requested.
        assertEquals(ProfileSwitchBlockReason.SWITCH_IN_PROGRESS, reason(switching = true, requested = current))
        assertEquals(ProfileSwitchBlockReason.CURRENT_PROFILE, reason(requested = current, photo = PhotoCaptureState.Capturing()))
        // 160x120 is not one of the two listed profiles.
        assertEquals(
            ProfileSwitchBlockReason.PROFILE_UNAVAILABLE,
            reason(requested = UvcStreamProfile(1, "YUYV", 160, 120, 30), photo = PhotoCaptureState.Capturing()),
        )
        assertEquals(
            ProfileSwitchBlockReason.PHOTO_CAPTURE_ACTIVE,
            reason(photo = PhotoCaptureState.AiProcessing(com.jaltetra.app.ai.AiPhotoStackMode.Pro), video = VideoRecordingState.Stopping),
        )
        assertEquals(ProfileSwitchBlockReason.VIDEO_RECORDING_ACTIVE, reason(video = VideoRecordingState.Starting, frozen = FrozenFrameState.Capturing))
        // An encoder still held blocks even when the recording state already reads saved.
        assertEquals(ProfileSwitchBlockReason.VIDEO_RECORDING_ACTIVE, reason(video = VideoRecordingState.Saved("a.mp4"), activeRecording = true))
        assertEquals(ProfileSwitchBlockReason.FROZEN_FRAME_ACTIVE, reason(frozen = FrozenFrameState.Frozen(ByteArray(0))))
        // Failed photo and frozen-frame states block nothing.
        assertNull(reason(photo = PhotoCaptureState.Failed("x"), frozen = FrozenFrameState.Failed("y")))
    }

    @Test
    fun trackedDevicesAndSessionOwnership() {
        // The first tracked name "a" is present, and the result is null even though the later
        // names are absent.
        assertNull(firstMissingTrackedUsbDevice(setOf("a"), "a", "gone", "gone"))
        assertEquals("a", firstMissingTrackedUsbDevice(emptySet(), "a", "b", "c"))
        // With the first name null, the second name is checked; "b" is absent, so it is returned.
        assertEquals("b", firstMissingTrackedUsbDevice(setOf("a"), null, "b", "c", openingDeviceName = "a"))
        assertEquals("c", firstMissingTrackedUsbDevice(setOf("a", "b"), null, "b", "c"))
        assertNull(firstMissingTrackedUsbDevice(emptySet(), null, null, null))

        // Only the case with the flag false and both names null gives false.
        assertFalse(ownsCameraSession(false, null, null))
        assertTrue(ownsCameraSession(true, null, null))
        assertTrue(ownsCameraSession(false, "/dev/bus/usb/001/002", null))
        assertTrue(ownsCameraSession(false, null, "/dev/bus/usb/001/002"))
    }

    @Test
    fun transportProgressMustBeRecentWhenRequired() {
        // When recency is not required, any times pass. Otherwise progress must be non-zero, not
        // after now, and at most the window old: 1,500 − 1,000 = 500 passes, and 501 fails.
        assertTrue(isRecentTransportProgress(false, 0L, 99_999L, 500L))
        assertTrue(isRecentTransportProgress(true, 1_000L, 1_500L, 500L))
        assertFalse(isRecentTransportProgress(true, 1_000L, 1_501L, 500L))
        assertFalse(isRecentTransportProgress(true, 0L, 100L, 500L))
        assertFalse(isRecentTransportProgress(true, 2_000L, 1_500L, 500L))
    }

    @Test
    fun nativeReportFieldsAreReadOnlyWhereTheyStand() {
        // The count is the number after "transfer callbacks", wherever that phrase stands; "no
        // transfer callbacks yet" has no number, so the result is null.
        assertEquals(12L, previewTransportCallbackCount("MJPEG 640x480@30 · transfer callbacks 12 · frames 3"))
        assertEquals(7L, previewTransportCallbackCount("transfer callbacks 7"))
        assertNull(previewTransportCallbackCount("MJPEG 640x480@30 · no transfer callbacks yet"))

        // The error is the text after "error "; an empty remainder, or no error field, gives null.
        assertEquals("write failed: No space left", recordingTerminalError("recording · frames 3 · error write failed: No space left"))
        assertNull(recordingTerminalError("recording · frames 3 · error "))
        assertNull(recordingTerminalError("recording MJPEG · frames 3"))
    }
}

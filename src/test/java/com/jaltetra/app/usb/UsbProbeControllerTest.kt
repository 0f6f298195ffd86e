package com.jaltetra.app.usb

import android.app.Application
import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import com.jaltetra.app.standin.StandInCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class UsbProbeControllerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every state the controller publishes, in order; awaitState only looks at the newest one.
     */
    private val states = mutableListOf<UsbProbeState>()
    private var controller: UsbProbeController? = null

    @After
    fun tearDown() {
        controller?.close()
        StandInCamera.reset()
    }

    private fun open(backend: UsbNativeBackend): UsbProbeState {
        StandInCamera.attach(app, hasPermission = true)
        controller = UsbProbeController(app, nativeBackend = backend, onStateChanged = { states += it }).apply {
            start()
            connectFirstVideoDevice()
        }
        // Either outcome ends the wait, so a failed open returns its Error instead of timing out.
        return awaitState { it is UsbProbeState.Previewing || it is UsbProbeState.Error }
    }

    /**
     * Polls for up to 10 seconds. Each round runs the main looper's pending tasks and then checks
     * only the newest state, so a matching state that a later one has already replaced is missed.
     * When time runs out, it throws and names the last state.
     */
    private fun awaitState(predicate: (UsbProbeState) -> Boolean): UsbProbeState {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            states.lastOrNull()?.takeIf(predicate)?.let { return it }
            Thread.sleep(20)
        }
        error("no matching state; last was ${states.lastOrNull()}")
    }

    @Test
    fun openedPreviewReadsTheNativeReportsAndSkipsBadLines() {
        val backend = object : UsbNativeBackend by LocalUsbNativeBackend {
            // Of the appended lines, the first is space-separated, the second has the width
            // "wide", and the third repeats 640x480 at 15 fps; the count below expects all three
            // to be dropped.
            override fun previewProfiles(sessionHandle: Long) = LocalUsbNativeBackend.previewProfiles(sessionHandle) +
                "2 MJPEG 800 600 30\n1\tYUYV\twide\t480\t30\n2\tMJPEG\t640\t480\t15\n"
            // gain has six fields, one fewer than the base lines, and is not in the expected keys;
            // focus has seven and comes last, and its step field of 0 is expected to read as 1.
            override fun previewControls(sessionHandle: Long) = LocalUsbNativeBackend.previewControls(sessionHandle) +
                "9\tgain\t0\t10\t1\t5\n10\tfocus\t0\t10\t0\t5\t5\n"
            // The appended restoration fields are expected as PreviewEnhancementStats(4, 1, 2.5,
            // 7.0): restored count, failures, then average and maximum ms from the avg/max pair.
            override fun previewReport(sessionHandle: Long) = LocalUsbNativeBackend.previewReport(sessionHandle) +
                " · restoration on · restored 4 · restoration failures 1 · restoration avg/max ms 2.5/7.0"
        }
        val state = open(backend) as UsbProbeState.Previewing
        // Size and rate match the report's leading MJPEG 640x480@30.
        assertEquals(Triple(640, 480, 30), Triple(state.width, state.height, state.fps))
        assertEquals(UvcStreamProfile(2, "MJPEG", 640, 480, 30), state.currentProfile)
        // Lines that do not split into the right fields are dropped, and so is a second rate of a size.
        assertEquals(5, state.availableProfiles.size)
        assertEquals(listOf("brightness", "contrast", "saturation", "sharpness", "focus"), state.uvcControls.map { it.key })
        assertEquals(1, state.uvcControls.last().step)
        assertEquals(PreviewEnhancementStats(4, 1, 2.5, 7.0), state.previewEnhancementStats)
        assertEquals(StandInCamera.PRODUCT_NAME, state.device.modelDescription)
    }

    @Test
    fun previewWhoseReportNamesNoConfigurationFailsToOpen() {
        val backend = object : UsbNativeBackend by LocalUsbNativeBackend {
            // The report lacks the leading format and WxH@fps, so open is expected to end in Error
            // with an empty second field.
            override fun previewReport(sessionHandle: Long) = "H264 stream"
        }
        assertEquals(UsbProbeState.Error("无法打开摄像头预览。", ""), open(backend))
    }

    @Test
    fun recordingStartWithoutAnEncoderRecommendsTheLargestProfileThatHasOne() {
        // An AVC level 3 encoder takes 640x480 at 30 fps but not 1280x960.
        val level = MediaCodecInfo.CodecProfileLevel().apply {
            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
            this.level = MediaCodecInfo.CodecProfileLevel.AVCLevel3
        }
        // Under H.264 level 3's limit of 40500 macroblocks per second, 640x480@30 needs 40×30×30 =
        // 36000 and fits, while 1280x960@30 needs 80×60×30 = 144000 and does not, though the
        // codec's format is itself 1280x960.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.small.avc.encoder").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 960))
                    .setIsEncoder(true).setProfileLevels(arrayOf(level))
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)).build()
            ).build()
        )
        val opened = open(LocalUsbNativeBackend) as UsbProbeState.Previewing
        // single also asserts that exactly one 1280-wide profile is offered.
        val large = opened.availableProfiles.single { it.width == 1280 }
        checkNotNull(controller).switchPreviewProfile(large)
        // Recording is toggled only after the switch has settled, so the failure cannot come from
        // a switch still in progress.
        awaitState { it is UsbProbeState.Previewing && it.currentProfile == large && !it.isSwitchingProfile }
        checkNotNull(controller).toggleVideoRecording()
        val failed = awaitState {
            it is UsbProbeState.Previewing && it.videoRecordingState is VideoRecordingState.Failed
        } as UsbProbeState.Previewing
        // The message names 640×480@30, the largest offered profile within the encoder's level.
        assertEquals(
            VideoRecordingState.Failed("当前设备无法实时录制此规格，建议使用更稳定的规格：640×480@30。"),
            failed.videoRecordingState,
        )
    }
}

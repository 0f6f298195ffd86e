package com.jaltetra.app.usb

import android.hardware.usb.UsbDeviceConnection
import com.jaltetra.app.ai.AiPhotoStackMode

class UsbProbeController : AutoCloseable {
    private companion object {
        val PREVIEW_CONFIGURATION =
            Regex("""^预览 ([^ ]+) (\d+)x(\d+) @(\d+)fps""")
    }

    private enum class StreamHealthReason {
        TRANSPORT_STALLED,
        NO_COMPLETE_FRAMES
    }

    private fun previewOpenFailureState(error: Throwable): UsbProbeState.Error {
        val detail = error.message ?: ""
        return when {
            detail.contains("busy", ignoreCase = true) -> UsbProbeState.Error(
                "摄像头通道正被占用。",
                "请关闭其他摄像头应用；若仍无法打开，请重新插拔设备后重试。"
            )

            detail.contains("no device", ignoreCase = true) ||
                detail.contains("disconnected", ignoreCase = true) -> UsbProbeState.Error(
                "摄像头连接已中断。",
                "请重新插入摄像头并再次打开预览。"
            )

            else -> UsbProbeState.Error(
                "无法打开摄像头预览。",
                ""
            )
        }
    }

    private fun profileSwitchFailureState(
        profile: UvcStreamProfile,
        error: Throwable
    ): UsbProbeState.Error {
        val detail = error.message ?: ""
        return when {
            detail.contains("busy", ignoreCase = true) -> UsbProbeState.Error(
                "摄像头通道未能完成切换。",
                ""
            )

            detail.contains("no device", ignoreCase = true) ||
                detail.contains("disconnected", ignoreCase = true) -> UsbProbeState.Error(
                "切换过程中摄像头已断开。",
                "请重新插入摄像头并再次打开预览。"
            )

            else -> UsbProbeState.Error(
                "${profile.width}${profile.height} ${profile.formatName}",
                "当前手机未能稳定打开该规格，请重新连接后选择更低分辨率。"
            )
        }
    }

    private fun String.previewConfiguration(): PreviewConfiguration {
        val match = checkNotNull(PREVIEW_CONFIGURATION.find(this)) { "" }
        return PreviewConfiguration(
            match.groupValues[1],
            match.groupValues[2].toInt(),
            match.groupValues[3].toInt(),
            match.groupValues[4].toInt()
        )
    }

    // Lines that do not split into exactly five parseable fields are skipped.
    private fun String.parseStreamProfiles(): List<UvcStreamProfile> =
        lineSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                val fields = line.split(*charArrayOf())
                if (fields.size != 5) return@mapNotNull null
                runCatching {
                    UvcStreamProfile(
                        fields[0].toInt(),
                        fields[1],
                        fields[2].toInt(),
                        fields[3].toInt(),
                        fields[4].toInt()
                    )
                }.getOrNull()
            }
            .distinctBy { Triple(it.formatName, it.width, it.height) }
            .toList()

    // Lines that do not split into exactly seven parseable fields are skipped.
    private fun String.parseUvcControls(): List<UvcControlState> =
        lineSequence()
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                val fields = line.split(*charArrayOf())
                if (fields.size != 7) return@mapNotNull null
                runCatching {
                    UvcControlState(
                        fields[0].toInt(),
                        fields[1],
                        fields[2].toInt(),
                        fields[3].toInt(),
                        fields[4].toInt().coerceAtLeast(1),
                        fields[5].toInt(),
                        fields[6].toInt()
                    )
                }.getOrNull()
            }
            .toList()

    private class ActivePreview(
        val connection: UsbDeviceConnection,
        val nativeHandle: Long,
        val device: UsbDeviceSummary,
        val width: Int,
        val height: Int,
        val fps: Int,
        val currentProfile: UvcStreamProfile,
        val availableProfiles: List<UvcStreamProfile>,
        var nativeReport: String,
        var isSwitchingProfile: Boolean = false,
        var actualFps: Double = 0.0,
        var transportActivityCount: Long = 0L,
        var lastTransportProgressElapsedRealtime: Long = 0L,
        var statsTick: Long = 0L,
        var photoCaptureState: PhotoCaptureState = PhotoCaptureState.Idle,
        var videoRecordingState: VideoRecordingState = VideoRecordingState.Idle,
        var frozenFrameState: FrozenFrameState = FrozenFrameState.Live,
        var previewEnhancementEnabled: Boolean = false,
        var previewEnhancementError: String? = null,
        var previewEnhancementErrorSerial: Long = 0L,
        var streamHealthMessage: String? = null,
        var streamHealthReason: StreamHealthReason? = null,
        var profileSwitchHealthSamplesRemaining: Int = 0,
        var aiPhotoStackMode: AiPhotoStackMode = AiPhotoStackMode.Off,
        var uvcControls: List<UvcControlState> = emptyList(),
        var uvcControlError: String? = null,
        val pendingControlValues: MutableMap<Int, Int> = linkedMapOf(),
        var controlUpdateScheduled: Boolean = false,
        var activeRecording: ActiveRecording? = null,
        val hardwareTriggerEnabled: Boolean = false,
        var lastHardwareTriggerSequence: Long = 0L
    )
}

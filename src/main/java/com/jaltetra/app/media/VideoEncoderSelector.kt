/*
 * Finds the device's H.264 encoders that can take planar or semi-planar YUV420 input at a given
 * size, frame rate and bit rate, and ranks them. selectAvcCandidates filters the regular codec
 * list through capability checks and sorts the survivors. selectAvc takes the top entry, and
 * supportsAvc only tests whether any entry exists. Nothing is cached, so each call queries
 * MediaCodecList again.
 */
package com.jaltetra.app.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

internal object VideoEncoderSelector {

    /**
     * performancePointCovered is null below Q, or when the codec lists no performance points.
     */
    data class Selection(
        val codecName: String,
        val colorFormat: Int,
        val hardwareAccelerated: Boolean,
        val performancePointCovered: Boolean?
    )

    /**
     * When no encoder qualifies, error throws IllegalStateException.
     */
    fun selectAvc(width: Int, height: Int, frameRate: Int, bitRate: Int): Selection =
        selectAvcCandidates(width, height, frameRate, bitRate).firstOrNull()
            ?: error("设备没有支持 ${width}×$height@$frameRate 的 H.264 YUV420 编码器")

    fun supportsAvc(width: Int, height: Int, frameRate: Int, bitRate: Int): Boolean =
        selectAvcCandidates(width, height, frameRate, bitRate).isNotEmpty()

    fun selectAvcCandidates(
        width: Int,
        height: Int,
        frameRate: Int,
        bitRate: Int
    ): List<Selection> {
        /**
         * Non-positive arguments throw IllegalArgumentException before any codec is queried.
         */
        require(width > 0 && height > 0 && frameRate > 0 && bitRate > 0)
        /**
         * One format object is shared by all codecs; its color format is overwritten per codec
         * before isFormatSupported and covers read it.
         */
        val verificationFormat = MediaFormat.createVideoFormat(AVC_MIME, width, height).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        }
        return MediaCodecList(MediaCodecList.REGULAR_CODECS)
            .codecInfos
            .asSequence()
            .filter { it.isEncoder && AVC_MIME in it.supportedTypes }
            .filterNot { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && it.isAlias }
            .mapNotNull { info ->
                val capabilities = runCatching {
                    // A codec that throws here is skipped instead of aborting the search.
                    info.getCapabilitiesForType(AVC_MIME)
                }.getOrNull() ?: return@mapNotNull null
                val videoCapabilities = capabilities.videoCapabilities
                    ?: return@mapNotNull null
                if (
                    !videoCapabilities.isSizeSupported(width, height) ||
                    !videoCapabilities.areSizeAndRateSupported(
                        width,
                        height,
                        frameRate.toDouble()
                    ) ||
                    bitRate !in videoCapabilities.bitrateRange
                ) {
                    return@mapNotNull null
                }
                // Planar wins over semi-planar; a codec offering neither is skipped.
                val colorFormat = COLOR_FORMAT_PREFERENCE.firstOrNull {
                    it in capabilities.colorFormats
                } ?: return@mapNotNull null
                verificationFormat.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    colorFormat
                )
                // The complete format is checked last; an exception counts as unsupported.
                if (
                    !runCatching { capabilities.isFormatSupported(verificationFormat) }
                        .getOrDefault(false)
                ) {
                    return@mapNotNull null
                }
                // Below Q, hardware status can't be queried, so every codec ranks as software.
                val hardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    info.isHardwareAccelerated
                val performance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    videoCapabilities.supportedPerformancePoints
                        ?.takeIf { it.isNotEmpty() }
                        ?.any { it.covers(verificationFormat) }
                } else {
                    null
                }
                Candidate(
                    selection = Selection(
                        info.name,
                        colorFormat,
                        hardware,
                        performance
                    ),
                    hardware = hardware,
                    performancePreference = when (performance) {
                        // A lower value ranks first: covered points beat unknown, which beats
                        // listed points that don't cover the format.
                        true -> 0
                        null -> 1
                        false -> 2
                    },
                    colorPreference = COLOR_FORMAT_PREFERENCE.indexOf(colorFormat)
                )
            }
            .sortedWith(
                compareByDescending<Candidate> { it.hardware }
                    .thenBy { it.performancePreference }
                    .thenBy { it.colorPreference }
            )
            .map { it.selection }
            .toList()
    }

    /**
     * Sorting is by hardware first, so a hardware codec with uncovered points still outranks a
     * software codec with covered ones.
     */
    private data class Candidate(
        val selection: Selection,
        val hardware: Boolean,
        val performancePreference: Int,
        val colorPreference: Int
    )

    private const val AVC_MIME = MediaFormat.MIMETYPE_VIDEO_AVC
    /**
     * This order picks the color format and also sets colorPreference as the list index.
     */
    private val COLOR_FORMAT_PREFERENCE = listOf(
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
    )
}

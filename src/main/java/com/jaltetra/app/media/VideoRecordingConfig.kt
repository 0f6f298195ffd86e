/*
 * Holds video recording settings and checks them when constructed.
 */
package com.jaltetra.app.media

data class VideoRecordingConfig(
    val bitRate: Int = 4_000_000,
    val interpolation: SpatialInterpolationConfig = SpatialInterpolationConfig(),
    val temporalInterpolation: TemporalInterpolationConfig =
        TemporalInterpolationConfig()
) {
    init {
        require(bitRate > 0) { "Video bit rate must be positive" }
        // YUV420 halves chroma resolution, so an odd size such as 1281×720 is rejected unless
        // interpolation is disabled.
        require(
            interpolation.algorithm == SpatialInterpolationAlgorithm.Disabled ||
                interpolation.outputWidth % 2 == 0 &&
                interpolation.outputHeight % 2 == 0
        ) { "Interpolated video dimensions must be even for YUV420 encoding" }
    }
}

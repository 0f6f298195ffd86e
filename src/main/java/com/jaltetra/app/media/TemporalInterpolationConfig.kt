/*
 * Holds the temporal interpolation applied to recorded video.
 */
package com.jaltetra.app.media

data class TemporalInterpolationConfig(
    val algorithm: TemporalInterpolationAlgorithm = TemporalInterpolationAlgorithm.Disabled,
)

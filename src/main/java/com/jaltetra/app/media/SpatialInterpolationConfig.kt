/*
 * Holds the spatial interpolation applied to captured frames: the algorithm and, when one is
 * enabled, the output size it scales to.
 */
package com.jaltetra.app.media

data class SpatialInterpolationConfig(
    val algorithm: SpatialInterpolationAlgorithm = SpatialInterpolationAlgorithm.Disabled,
    val outputWidth: Int = 0,
    val outputHeight: Int = 0,
) {
    /**
     * The size a width x height frame has after interpolation: the frame's own size while
     * interpolation is disabled.
     */
    fun outputSize(width: Int, height: Int): Pair<Int, Int> =
        if (algorithm == SpatialInterpolationAlgorithm.Disabled) {
            width to height
        } else {
            outputWidth to outputHeight
        }
}

/*
 * Holds per-mode capture limits and rejects out-of-range values at construction.
 */
package com.jaltetra.app.ai

internal data class AiPhotoStackConfig(
    val frameCount: Int,
    val timeoutMilliseconds: Int,
    val maximumInputPixels: Long,
) {
    init {
        // A violation throws IllegalArgumentException, so a bad constant fails when the companion
        // object initializes.
        require(frameCount in 3..12) { "AI photo stack requires 3 to 12 frames" }
        require(timeoutMilliseconds > 0) { "AI photo stack timeout must be positive" }
        require(maximumInputPixels > 0L) { "AI photo stack pixel limit must be positive" }
    }
}

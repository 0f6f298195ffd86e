/*
 * Counts restored frames and failures; both timing figures may be null.
 */
package com.jaltetra.app.usb

data class PreviewEnhancementStats(
    val restoredFrames: Long,
    val failures: Long,
    val averageProcessingMilliseconds: Double?,
    val maximumProcessingMilliseconds: Double?,
)

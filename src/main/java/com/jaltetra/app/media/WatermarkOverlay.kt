/*
 * Holds a rendered watermark's RGBA bytes, its pixel size and its corner.
 */
package com.jaltetra.app.media

data class WatermarkOverlay(
    val rgba: ByteArray,
    val width: Int,
    val height: Int,
    val position: WatermarkPosition
)

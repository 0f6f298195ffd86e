/*
 * One UVC stream's pixel format, frame size and frame rate.
 */
package com.jaltetra.app.usb

data class UvcStreamProfile(
    val pixelFormat: Int,
    val formatName: String,
    val width: Int,
    val height: Int,
    val fps: Int,
) {
    val id = "$pixelFormat:$width:$height:$fps"

    /**
     * MJPEG sorts first with 0, and every other pixel format gets 1.
     */
    val formatDisplayOrder: Int
        get() = if (pixelFormat == PIXEL_FORMAT_MJPEG) 0 else 1

    private companion object {
        const val PIXEL_FORMAT_MJPEG = 2
    }
}

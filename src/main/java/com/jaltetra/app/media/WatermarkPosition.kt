/*
 * The four corners for the watermark, each with a stored key, an integer code from 0 to 3 and a
 * label.
 */
package com.jaltetra.app.media

enum class WatermarkPosition(val persistedValue: String, val nativeValue: Int, val displayName: String) {
    TopLeft("top_left", 0, "左上"),
    TopRight("top_right", 1, "右上"),
    BottomLeft("bottom_left", 2, "左下"),
    BottomRight("bottom_right", 3, "右下")
}

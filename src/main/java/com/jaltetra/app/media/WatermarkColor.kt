/*
 * Fixed watermark colours, each with a stored key, an opaque ARGB value and a label.
 */
package com.jaltetra.app.media

enum class WatermarkColor(val persistedValue: String, val argb: Int, val displayName: String) {
    White("white", 0xFFFFFFFF.toInt(), "白色"),
    Mint("mint", 0xFF55DCC2.toInt(), "薄荷绿"),
    Amber("amber", 0xFFFFC857.toInt(), "琥珀黄"),
    Red("red", 0xFFFF5C5C.toInt(), "珊瑚红")
}

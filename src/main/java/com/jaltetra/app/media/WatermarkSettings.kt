/*
 * Caps watermark text at 32 code points, cutting on code point boundaries so surrogate pairs stay
 * whole.
 */
package com.jaltetra.app.media

const val MAX_WATERMARK_TEXT_LENGTH = 32

fun limitWatermarkText(value: String): String {
    if (value.codePointCount(0, value.length) <= MAX_WATERMARK_TEXT_LENGTH) return value
    val endIndex = value.offsetByCodePoints(0, MAX_WATERMARK_TEXT_LENGTH)
    return value.substring(0, endIndex)
}

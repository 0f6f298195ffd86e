/*
 * Holds watermark settings and produces the text to draw, either the time formatted on each call
 * or the trimmed custom text.
 */
package com.jaltetra.app.media

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class WatermarkConfig(
    val enabled: Boolean = false,
    val mode: WatermarkMode = WatermarkMode.Time,
    val customText: String = "FRIENDKAM",
    val color: WatermarkColor = WatermarkColor.White,
    val position: WatermarkPosition = WatermarkPosition.BottomRight
) {
    /**
     * Replaces CR and LF with spaces before limitWatermarkText, and returns a copy.
     */
    fun normalized(): WatermarkConfig {
        val normalizedText = customText
            .replace('\n', ' ')
            .replace('\r', ' ')
        return copy(customText = limitWatermarkText(normalizedText))
    }

    fun textAt(timeMillis: Long): String = when (mode) {
        WatermarkMode.Time -> checkNotNull(TIME_FORMAT.get()).format(Date(timeMillis))
        WatermarkMode.Custom -> customText.trim()
    }

    fun effectiveColorArgb(): Int = color.argb

    /**
     * Returns false in Custom mode when the text is blank, even if the watermark is enabled.
     */
    fun canRender(): Boolean = enabled && textAt(System.currentTimeMillis()).isNotBlank()

    private companion object {
        // SimpleDateFormat isn't thread-safe, so each thread gets its own instance.
        private val TIME_FORMAT = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        }
    }
}

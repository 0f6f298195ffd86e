/*
 * Covers WatermarkConfig.normalized and canRender, and WatermarkSettingsStore's round trip through
 * the "jaltetra_watermark" shared preferences, including how load handles stored values it cannot
 * parse.
 */
package com.jaltetra.app.media

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatermarkSettingsStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun normalizedFlattensLineBreaksAndCapsAtCodePoints() {
        val config = WatermarkConfig(customText = "line1\nline2\r" + "😀".repeat(40)).normalized()
        assertEquals("line1 line2 " + "😀".repeat(20), config.customText)
        assertEquals(MAX_WATERMARK_TEXT_LENGTH, config.customText.codePointCount(0, config.customText.length))
        // Whitespace-only custom text cannot render, even when enabled in Custom mode.
        assertFalse(WatermarkConfig(enabled = true, mode = WatermarkMode.Custom, customText = "  ").canRender())
    }

    @Test
    fun saveThenLoadRoundTripsAndUnknownStoredValuesFallBack() {
        val store = WatermarkSettingsStore(context)
        val saved = WatermarkConfig(
            enabled = true,
            mode = WatermarkMode.Custom,
            customText = "Lab\n7",
            color = WatermarkColor.Red,
            position = WatermarkPosition.TopLeft,
        )
        store.save(saved)
        // A fresh store instance reads back the saved config, with its text normalized to "Lab 7".
        assertEquals(saved.copy(customText = "Lab 7"), WatermarkSettingsStore(context).load())

        // Writes values no enum knows, plus blank text, directly into the preferences file. commit
        // writes synchronously, so load sees the values.
        context.getSharedPreferences("jaltetra_watermark", Context.MODE_PRIVATE).edit()
            .putString("mode", "sparkle")
            .putString("color", "ultraviolet")
            .putString("position", "center")
            .putString("custom_text", "   ")
            .commit()
        val loaded = store.load()
        // Each unreadable value falls back: mode to Time, colour to White, position to
        // BottomRight, and blank text to FRIENDKAM.
        assertEquals(WatermarkMode.Time, loaded.mode)
        assertEquals(WatermarkColor.White, loaded.color)
        assertEquals(WatermarkPosition.BottomRight, loaded.position)
        assertEquals("FRIENDKAM", loaded.customText)
    }
}

/*
 * Checks settings end to end. One test takes a photo, then turns on a custom coral watermark at
 * the bottom right in the settings tab and waits until WatermarkSettingsStore holds exactly that
 * config. It then takes a second photo and compares coral pixel counts between the two photos. The
 * other test switches the language to English and checks the tab labels and the stored preference.
 */
package com.jaltetra.app.ui

import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.jaltetra.app.AppHost
import com.jaltetra.app.localization.AppLanguage
import com.jaltetra.app.localization.AppLanguagePreference
import com.jaltetra.app.media.WatermarkColor
import com.jaltetra.app.media.WatermarkConfig
import com.jaltetra.app.media.WatermarkMode
import com.jaltetra.app.media.WatermarkPosition
import com.jaltetra.app.media.WatermarkSettingsStore
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val host = AppHost(compose)

    @After
    fun tearDown() = host.close()

    /** Pixels in the photo's bottom-right corner within a small distance of the coral watermark colour. */
    private fun coralPixels(): Int {
        // Sorting by DATE_TAKEN descending makes each call measure the newest photo.
        val uri = checkNotNull(
            host.app.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), null, null,
                "${MediaStore.Images.Media.DATE_TAKEN} DESC",
            )
        ).use { it.moveToFirst(); android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0)) }
        val photo = host.app.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        var count = 0
        // Scans a 220×70 corner, 15 400 pixels. A pixel counts when |r−0xFF| + |g−0x5C| + |b−0x5C|
        // < 60; for example (0xF0, 0x60, 0x60) gives 15 + 4 + 4 = 23 and counts.
        for (x in photo.width - 220 until photo.width) for (y in photo.height - 70 until photo.height) {
            val pixel = photo.getPixel(x, y)
            if (abs(android.graphics.Color.red(pixel) - 0xFF) + abs(android.graphics.Color.green(pixel) - 0x5C) +
                abs(android.graphics.Color.blue(pixel) - 0x5C) < 60
            ) count++
        }
        return count
    }

    @Test
    fun watermarkChosenInSettingsIsStoredAndStampsNewPhotos() {
        host.launch()
        host.openPreview()
        host.tap("拍照")
        host.awaitText("已保存到相册")
        // Baseline count taken from the unstamped photo.
        val plain = coralPixels()
        host.tap("关闭预览")
        host.tap("设置")
        host.tap("启用水印")
        host.tap("自定义")
        // Clearing the text shows a prompt, but the stored custom text stays FRIENDKAM.
        compose.onNodeWithText("自定义内容").performTextClearance()
        host.awaitText("请输入水印内容")
        assertEquals("FRIENDKAM", WatermarkSettingsStore(host.app).load().customText)
        compose.onNodeWithText("自定义内容").performTextInput("LAB 7 LAB 7")
        host.tap("珊瑚红")
        host.tap("右下")
        // Polls until the whole stored config matches: enabled, Custom mode, the typed text, Red
        // and BottomRight.
        host.await {
            WatermarkSettingsStore(host.app).load() ==
                WatermarkConfig(true, WatermarkMode.Custom, "LAB 7 LAB 7", WatermarkColor.Red, WatermarkPosition.BottomRight)
        }
        host.tap("相机")
        host.tap("打开预览")
        host.awaitText("关闭预览")
        host.tap("拍照")
        // Waits for the album to hold two photos before sampling the newest.
        host.await { host.albumFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size == 2 }
        val stamped = coralPixels()
        // The stamped photo needs at least 41 more near-coral pixels than the baseline.
        assertTrue("plain $plain, stamped $stamped", stamped > plain + 40)
    }

    @Test
    fun choosingEnglishRecreatesTheActivityInEnglish() {
        host.launch(attach = false)
        host.tap("设置")
        host.tap("English")
        // The labels must switch to English, and the preference must be stored as English.
        host.awaitText("Settings")
        host.awaitText("Camera")
        host.awaitText("Files")
        host.awaitText("Reports")
        assertEquals(AppLanguagePreference.English, AppLanguage.preference(host.app))
    }
}

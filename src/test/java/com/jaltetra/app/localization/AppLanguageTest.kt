/*
 * Covers AppLanguage in three steps: resolving a locale to a language, translating Simplified
 * Chinese source text through each language path, and a stored preference driving translate and
 * wrap. The last test writes the "language" key of "jaltetra_language" directly, so it depends on
 * that file and key.
 */
package com.jaltetra.app.localization

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLanguageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun resolvesChineseByScriptAndRegionAndUnlistedToEnglish() {
        // Traditional Chinese is picked by region (HK) or by script (Hant, even with CN). zh-CN
        // gives Simplified, es-MX gives Spanish whatever the region, and pt-BR, which is not
        // listed, gives English.
        assertEquals(AppLanguagePreference.TraditionalChinese, AppLanguage.resolveForLocale(Locale.forLanguageTag("zh-HK")))
        assertEquals(AppLanguagePreference.TraditionalChinese, AppLanguage.resolveForLocale(Locale.forLanguageTag("zh-Hant-CN")))
        assertEquals(AppLanguagePreference.SimplifiedChinese, AppLanguage.resolveForLocale(Locale.forLanguageTag("zh-CN")))
        assertEquals(AppLanguagePreference.Spanish, AppLanguage.resolveForLocale(Locale.forLanguageTag("es-MX")))
        assertEquals(AppLanguagePreference.English, AppLanguage.resolveForLocale(Locale.forLanguageTag("pt-BR")))
    }

    @Test
    fun translatesThroughEachLanguagePath() {
        // The source text is Simplified Chinese, so that language returns it unchanged.
        assertEquals("相机", AppLanguage.translate(AppLanguagePreference.SimplifiedChinese, "相机"))
        assertEquals("Camera", AppLanguage.translate(AppLanguagePreference.English, "相机"))
        assertEquals("Kamera", AppLanguage.translate(AppLanguagePreference.German, "相机"))
        assertEquals("相機", AppLanguage.translate(AppLanguagePreference.TraditionalChinese, "相机"))
        // A Korean message with an embedded size goes through PreviewCaptureCopy's patterns.
        assertEquals(
            "이 기기에는 1280x960용 H.264 YUV420 인코더가 없습니다",
            AppLanguage.translate(AppLanguagePreference.Korean, "设备没有支持 1280x960 的 H.264 YUV420 编码器"),
        )
        // Text that no table knows falls back to the English copy, which returns it unchanged.
        assertEquals("未知文本", AppLanguage.translate(AppLanguagePreference.Italian, "未知文本"))
        // The first argument is the English translation of the second.
        assertTrue(AppLanguage.isTranslationOf("Camera", "相机"))
    }

    @Test
    fun storedPreferenceDrivesTranslateAndUnknownValuesFollowTheSystem() {
        AppLanguage.setPreference(context, AppLanguagePreference.French)
        assertEquals(AppLanguagePreference.French, AppLanguage.preference(context))
        assertEquals("Caméra", AppLanguage.translate(context, "相机"))
        // The context returned by wrap has French as the language of its first configured locale.
        assertEquals(Locale.FRENCH.language, AppLanguage.wrap(context).resources.configuration.locales[0].language)

        // commit writes synchronously before the preference is read back. An unrecognised value
        // gives FollowSystem rather than an error.
        context.getSharedPreferences("jaltetra_language", Context.MODE_PRIVATE).edit()
            .putString("language", "klingon").commit()
        assertEquals(AppLanguagePreference.FollowSystem, AppLanguage.preference(context))
    }
}

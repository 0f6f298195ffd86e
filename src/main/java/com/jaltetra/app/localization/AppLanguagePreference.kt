/*
 * Lists the selectable languages. persistedValue is what AppLanguage stores, localeTag is the tag
 * used for wrapping and is null only for FollowSystem, and nativeName is each language's name in
 * its own script.
 */
package com.jaltetra.app.localization

enum class AppLanguagePreference(
    val persistedValue: String,
    val localeTag: String?,
    val nativeName: String,
) {
    FollowSystem("system", null, ""),
    English("en", "en", "English"),
    SimplifiedChinese("zh-CN", "zh-CN", "简体中文"),
    TraditionalChinese("zh-TW", "zh-TW", "繁體中文"),
    German("de", "de", "Deutsch"),
    French("fr", "fr", "Français"),
    Japanese("ja", "ja", "日本語"),
    Korean("ko", "ko", "한국어"),
    Italian("it", "it", "Italiano"),
    Spanish("es", "es", "Español"),
}

/*
 * Stores the user's language choice in private shared preferences and turns it into a concrete
 * language for two uses: wrap gives a Context whose resources use that locale and layout
 * direction, and translate maps canonical Simplified Chinese text into that language. FollowSystem
 * is resolved against the device locale on every read, so a change to the system language applies
 * without saving anything.
 */
package com.jaltetra.app.localization

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

import java.util.Locale

object AppLanguage {
    private const val PREFERENCES_NAME = "jaltetra_language"
    private const val LANGUAGE_KEY = "language"

    fun preference(context: Context): AppLanguagePreference {
        val persistedValue = context
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(LANGUAGE_KEY, AppLanguagePreference.FollowSystem.persistedValue)
        // An unknown or removed stored value falls back to FollowSystem rather than failing.
        return AppLanguagePreference.entries.firstOrNull { it.persistedValue == persistedValue }
            ?: AppLanguagePreference.FollowSystem
    }

    fun setPreference(context: Context, preference: AppLanguagePreference) {
        context
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(LANGUAGE_KEY, preference.persistedValue)
            .apply()
    }

    fun wrap(context: Context): Context {
        val locale = localeFor(preference(context))
        // Copies the configuration so the caller's resources are untouched; only locale and layout
        // direction change.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    fun resolvedPreference(context: Context): AppLanguagePreference {
        val preference = preference(context)
        return if (preference == AppLanguagePreference.FollowSystem) {
            // Reads the device's first locale, not the app's, so FollowSystem on a zh-HK device
            // yields TraditionalChinese.
            resolveForLocale(Resources.getSystem().configuration.locales[0])
        } else {
            preference
        }
    }

    fun translate(context: Context, source: String): String = translate(resolvedPreference(context), source)

    /**
     * Every language other than SimplifiedChinese and English goes to AdditionalLanguageCopy, with
     * the English text passed along. This includes TraditionalChinese.
     */
    internal fun translate(preference: AppLanguagePreference, source: String): String = when (preference) {
        // resolveForLocale never returns FollowSystem, so this recursion ends after one step.
        AppLanguagePreference.FollowSystem -> translate(resolveForLocale(Resources.getSystem().configuration.locales[0]), source)
        AppLanguagePreference.SimplifiedChinese -> source
        AppLanguagePreference.English -> EnglishCopy.translate(source)
        else -> AdditionalLanguageCopy.translate(preference, source, EnglishCopy.translate(source))
    }

    /**
     * SimplifiedChinese returns the source unchanged, so canonicalChinese always matches itself.
     */
    fun isTranslationOf(value: String, canonicalChinese: String): Boolean = AppLanguagePreference.entries
        .filterNot { it == AppLanguagePreference.FollowSystem }
        .any { value == translate(it, canonicalChinese) }

    /**
     * Any unlisted language, such as pt, resolves to English.
     */
    internal fun resolveForLocale(locale: Locale): AppLanguagePreference = when (locale.language) {
        Locale.CHINESE.language -> {
            // zh-Hant-CN counts as traditional by script and zh-HK by region, while zh-CN or bare
            // zh gives SimplifiedChinese.
            val traditional = locale.script.equals("Hant", ignoreCase = true) ||
                locale.country.uppercase(Locale.ROOT) in setOf("TW", "HK", "MO")
            if (traditional) AppLanguagePreference.TraditionalChinese else AppLanguagePreference.SimplifiedChinese
        }
        Locale.GERMAN.language -> AppLanguagePreference.German
        Locale.FRENCH.language -> AppLanguagePreference.French
        Locale.JAPANESE.language -> AppLanguagePreference.Japanese
        Locale.KOREAN.language -> AppLanguagePreference.Korean
        Locale.ITALIAN.language -> AppLanguagePreference.Italian
        "es" -> AppLanguagePreference.Spanish
        else -> AppLanguagePreference.English
    }

    private fun localeFor(preference: AppLanguagePreference): Locale {
        if (preference == AppLanguagePreference.FollowSystem) {
            return localeFor(resolveForLocale(Resources.getSystem().configuration.locales[0]))
        }
        // Only FollowSystem lacks a tag, and it was resolved to a concrete language above.
        return Locale.forLanguageTag(checkNotNull(preference.localeTag))
    }
}

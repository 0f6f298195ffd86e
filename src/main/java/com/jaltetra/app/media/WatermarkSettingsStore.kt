/*
 * Persists the watermark configuration in private shared preferences, storing each enum as its
 * persistedValue string. load substitutes defaults for missing or unrecognized entries and then
 * normalizes the result. save normalizes before writing, so what is stored matches what load would
 * produce.
 */
package com.jaltetra.app.media

import android.content.Context

class WatermarkSettingsStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun load(): WatermarkConfig {
        return WatermarkConfig(
            enabled = preferences.getBoolean(KEY_ENABLED, false),
            mode = enumValue(
                stored = preferences.getString(KEY_MODE, null),
                fallback = WatermarkMode.Time,
                persistedValue = { it.persistedValue },
            ),
            customText = preferences.getString(KEY_CUSTOM_TEXT, null)
                .orEmpty()
                .ifBlank { "FRIENDKAM" },
            color = enumValue(
                stored = preferences.getString(KEY_COLOR, null),
                fallback = WatermarkColor.White,
                persistedValue = { it.persistedValue },
            ),
            position = enumValue(
                stored = preferences.getString(KEY_POSITION, null),
                fallback = WatermarkPosition.BottomRight,
                persistedValue = { it.persistedValue },
            ),
        ).normalized()
    }

    fun save(config: WatermarkConfig) {
        val normalized = config.normalized()
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save sees the new values.
        preferences.edit()
            .putBoolean(KEY_ENABLED, normalized.enabled)
            .putString(KEY_MODE, normalized.mode.persistedValue)
            .putString(KEY_CUSTOM_TEXT, normalized.customText)
            .putString(KEY_COLOR, normalized.color.persistedValue)
            .putString(KEY_POSITION, normalized.position.persistedValue)
            .apply()
    }

    /**
     * A null or unknown stored string matches no constant and yields the fallback, because
     * persistedValue never returns null.
     */
    private inline fun <reified T : Enum<T>> enumValue(
        stored: String?,
        fallback: T,
        persistedValue: (T) -> String,
    ): T {
        return enumValues<T>().firstOrNull { persistedValue(it) == stored } ?: fallback
    }

    private companion object {
        /**
         * Renaming the file name or any key would leave earlier saved settings unread, and load
         * would return to its defaults.
         */
        const val PREFERENCES_NAME = "jaltetra_watermark"
        const val KEY_ENABLED = "enabled"
        const val KEY_MODE = "mode"
        const val KEY_CUSTOM_TEXT = "custom_text"
        const val KEY_COLOR = "color"
        const val KEY_POSITION = "position"
    }
}

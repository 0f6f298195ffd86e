/*
 * Persists the chosen AI photo stack mode in private shared preferences, falling back to an older
 * on/off flag when no mode number has been stored yet.
 */
package com.jaltetra.app.ai

import android.content.Context

class AiImagingSettingsStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    var photoStackMode: AiPhotoStackMode
        get() {
            // A stored number that matches no mode, such as 7, reads as Off.
            if (preferences.contains(KEY_PHOTO_STACK_MODE)) {
                return AiPhotoStackMode.entries.firstOrNull {
                    it.nativeValue == preferences.getInt(KEY_PHOTO_STACK_MODE, 0)
                } ?: AiPhotoStackMode.Off
            }
            // For the legacy flag, true maps to Pro, and an absent or false flag maps to Off.
            return if (preferences.getBoolean(KEY_PRECISION_STACK_ENABLED, false)) {
                AiPhotoStackMode.Pro
            } else {
                AiPhotoStackMode.Off
            }
        }
        set(value) {
            // The mode is written and the legacy flag removed in one edit, so later reads always
            // use the stored number; apply() saves asynchronously.
            preferences.edit()
                .putInt(KEY_PHOTO_STACK_MODE, value.nativeValue)
                .remove(KEY_PRECISION_STACK_ENABLED)
                .apply()
        }

    private companion object {
        const val PREFERENCES_NAME = "jaltetra_ai_imaging"
        const val KEY_PHOTO_STACK_MODE = "photo_stack_mode"
        const val KEY_PRECISION_STACK_ENABLED = "precision_stack_enabled"
    }
}

/*
 * Puts the status-bar and navigation-bar icon appearance back to previously captured values when
 * the Compose effect is disposed.
 */
package com.jaltetra.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

class AppearanceRestorer(
    private val controller: WindowInsetsControllerCompat,
    private val previousLightStatusBars: Boolean,
    private val previousLightNavigationBars: Boolean,
) : DisposableEffectResult {
    /**
     * Both flags are restored together, so neither bar keeps the appearance set while the effect
     * was active.
     */
    override fun dispose() {
        controller.isAppearanceLightStatusBars = previousLightStatusBars
        controller.isAppearanceLightNavigationBars = previousLightNavigationBars
    }
}

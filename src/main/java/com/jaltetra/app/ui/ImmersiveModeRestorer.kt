/*
 * When the effect is disposed, shows the system bars again, but only if enabled was true and a
 * controller exists.
 */
package com.jaltetra.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class ImmersiveModeRestorer(
    private val enabled: Boolean,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        if (enabled) controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}

/*
 * Clears keepScreenOn on the view when the owning disposable effect is disposed.
 */
package com.jaltetra.app.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class ScreenOnDisposable(
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}

/*
 * Undoes a screen-on effect on disposal, first removing the lifecycle observer so it gets no
 * further events, then clearing keepScreenOn on the view.
 */
package com.jaltetra.app.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ScreenOnObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        view.keepScreenOn = false
    }
}

/*
 * Tears down the preview when the composable leaves, doing the same cleanup as surface
 * destruction: the consumer gets null and the shared Surface is released and cleared.
 */
package com.jaltetra.app.ui

import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref

class SurfaceListenerDisposer(
    private val textureView: TextureView,
    private val listener: PreviewSurfaceListener,
    private val surface: Ref.ObjectRef<Surface?>,
    private val currentCallback: State<(Surface?) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check leaves a listener installed by other code untouched.
        if (textureView.surfaceTextureListener === listener) {
            textureView.surfaceTextureListener = null
        }
        currentCallback.value(null)
        surface.element?.release()
        surface.element = null
    }
}

/*
 * Connects TextureView surface events to Compose-held callbacks. Availability goes to
 * publishSurface, destruction hands null to the current callback and releases the shared Surface,
 * and every frame update fires the first-frame callback. Callbacks are read through State.value,
 * so the latest lambdas run.
 */
package com.jaltetra.app.ui

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref

class PreviewSurfaceListener internal constructor(
    private val surface: Ref.ObjectRef<Surface?>,
    private val currentCallback: State<(Surface?) -> Unit>,
    private val currentFirstFrameCallback: State<() -> Unit>,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        publishSurface(surface, currentCallback, surfaceTexture)
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // The consumer is told first, so it drops the Surface before it is released.
        currentCallback.value.invoke(null)
        surface.element?.release()
        surface.element = null
        // Returning true lets the TextureView release the SurfaceTexture.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        // This runs on every frame, so the callback sees repeated calls.
        currentFirstFrameCallback.value.invoke()
    }
}

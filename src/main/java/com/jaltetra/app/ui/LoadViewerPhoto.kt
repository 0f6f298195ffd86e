/*
 * Loads the viewer's photo with a fixed 2048 size; unlike the thumbnail loaders, failures
 * propagate to the caller.
 */
package com.jaltetra.app.ui

import android.graphics.Bitmap
import com.jaltetra.app.media.LibraryMediaItem
import com.jaltetra.app.media.MediaLibrary

suspend fun loadViewerPhoto(
    library: MediaLibrary,
    item: LibraryMediaItem,
): Bitmap = library.loadPhoto(item, 2048)

/*
 * Loads a preview thumbnail at the given pixel size, turning any exception from the library into a
 * null result.
 */
package com.jaltetra.app.ui

import android.graphics.Bitmap
import com.jaltetra.app.media.LibraryMediaItem
import com.jaltetra.app.media.MediaLibrary

fun loadPreviewThumbnail(
    library: MediaLibrary,
    item: LibraryMediaItem,
    sizePixels: Int,
): Bitmap? = runCatching { library.loadThumbnail(item, sizePixels) }.getOrNull()

/*
 * Loads a card thumbnail at the requested pixel size, returning null instead of throwing if the
 * library call fails.
 */
package com.jaltetra.app.ui

import android.graphics.Bitmap
import com.jaltetra.app.media.LibraryMediaItem
import com.jaltetra.app.media.MediaLibrary

fun loadMediaCardThumbnail(
    library: MediaLibrary,
    item: LibraryMediaItem,
    sizePixels: Int,
): Bitmap? = runCatching { library.loadThumbnail(item, sizePixels) }.getOrNull()

/*
 * What the files tab knows of the media library: still loading, the loaded items, or why it failed.
 */
package com.jaltetra.app.ui

import com.jaltetra.app.media.LibraryMediaItem

internal sealed interface MediaLibraryState {
    data object Loading : MediaLibraryState

    data class Loaded(val items: List<LibraryMediaItem>) : MediaLibraryState

    data class Failed(val message: String) : MediaLibraryState
}

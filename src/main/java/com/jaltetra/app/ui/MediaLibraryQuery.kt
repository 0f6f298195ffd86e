package com.jaltetra.app.ui

import com.jaltetra.app.media.LibraryMediaItem
import com.jaltetra.app.media.MediaLibrary
import kotlinx.coroutines.CoroutineScope

// Coroutine block that reads the current contents of the media library.
internal fun mediaLibraryQuery(mediaLibrary: MediaLibrary): suspend CoroutineScope.() -> List<LibraryMediaItem> =
    { mediaLibrary.query() }

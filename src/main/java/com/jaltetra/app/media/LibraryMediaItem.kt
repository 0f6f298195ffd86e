/*
 * One photo or video library entry with its Uri and timestamps; durationMillis defaults to zero.
 */
package com.jaltetra.app.media

import android.net.Uri

data class LibraryMediaItem(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val type: LibraryMediaType,
    val capturedAtMillis: Long,
    val modifiedAtMillis: Long,
    val durationMillis: Long = 0,
)

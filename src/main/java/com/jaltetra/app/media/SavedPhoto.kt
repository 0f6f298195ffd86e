/*
 * A photo that PhotoStore wrote to the album: its file name and its MediaStore Uri.
 */
package com.jaltetra.app.media

import android.net.Uri

data class SavedPhoto(val displayName: String, val uri: Uri)

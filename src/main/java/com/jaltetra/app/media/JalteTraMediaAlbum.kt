/*
 * Names the FRIENDKAM album under the public DCIM folder, both as relative paths and as a legacy
 * File.
 */
package com.jaltetra.app.media

import android.os.Environment
import java.io.File

object JalteTraMediaAlbum {
    const val NAME = "FRIENDKAM"
    val relativeDirectory: String = "${Environment.DIRECTORY_DCIM}/$NAME"
    val relativePath: String = "$relativeDirectory/"

    /**
     * Uses the deprecated public-directory call and returns the path without creating it.
     */
    fun legacyDirectory(): File {
        @Suppress("DEPRECATION")
        return File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), NAME)
    }
}

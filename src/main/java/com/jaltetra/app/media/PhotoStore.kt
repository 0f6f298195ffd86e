/*
 * Writes captured JPEGs into the FRIENDKAM album through MediaStore. The row stays pending until
 * the bytes are written, so no other app sees a half-written photo; on API 28 and below the file
 * goes into the legacy album directory instead. When the stored watermark is enabled, it is
 * stamped onto the photo first.
 */
package com.jaltetra.app.media

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PhotoStore(context: Context) {
    private val contentResolver = context.contentResolver
    private val watermarkSettings = WatermarkSettingsStore(context)

    fun saveJpeg(jpeg: ByteArray, width: Int, height: Int): SavedPhoto {
        val now = System.currentTimeMillis()
        val output = WatermarkRenderer.applyToJpeg(jpeg, watermarkSettings.load(), now)
        val displayName = "FRIENDKAM_${FILE_STAMP.format(Date(now))}.jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.WIDTH, width)
            put(MediaStore.Images.Media.HEIGHT, height)
            put(MediaStore.Images.Media.DATE_TAKEN, now)
            put(MediaStore.Images.Media.DATE_ADDED, now / 1000)
            put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, JalteTraMediaAlbum.relativePath)
                put(MediaStore.Images.Media.IS_PENDING, 1)
            } else {
                val directory = JalteTraMediaAlbum.legacyDirectory()
                if (!directory.exists() && !directory.mkdirs()) {
                    throw IllegalStateException("无法创建照片目录")
                }
                @Suppress("DEPRECATION")
                put(MediaStore.Images.Media.DATA, File(directory, displayName).absolutePath)
            }
        }
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("MediaStore 无法创建照片")
        try {
            val stream = contentResolver.openOutputStream(uri)
                ?: throw IllegalStateException("MediaStore 无法打开照片文件")
            stream.use { it.write(output) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val published = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
                check(contentResolver.update(uri, published, null, null) == 1) { "MediaStore 无法发布照片" }
            }
        } catch (error: Throwable) {
            // A photo that could not be written completely is not left behind.
            runCatching { contentResolver.delete(uri, null, null) }
            throw error
        }
        return SavedPhoto(displayName, uri)
    }

    private companion object {
        // Millisecond precision keeps two photos taken in the same second apart, as VideoStore does.
        val FILE_STAMP = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
    }
}

/*
 * Reads the photos and videos that PhotoStore and VideoStore saved in the FRIENDKAM album from
 * MediaStore, published ones only and newest first, and acts on them: thumbnails, the viewer's
 * photo, delete and rename.
 */
package com.jaltetra.app.media

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size

/**
 * Queries the photo and video tables separately with the same album and MIME filters, maps each
 * cursor row to a LibraryMediaItem, and merges both results into one newest-first list. The other
 * methods act on an item through its content Uri, on the caller's thread. Delete and rename change
 * only the MediaStore row, so callers must query again to see the result.
 */
class MediaLibrary(context: Context) {
    private val contentResolver = context.contentResolver

    /**
     * Items equal on both keys keep photos ahead of videos, since the photo list comes first and
     * sortedWith is stable.
     */
    fun query(): List<LibraryMediaItem> =
        (queryCollection(LibraryMediaType.Photo) + queryCollection(LibraryMediaType.Video))
            .sortedWith(
                compareByDescending<LibraryMediaItem> { it.capturedAtMillis }.thenByDescending { it.modifiedAtMillis },
            )

    private fun queryCollection(type: LibraryMediaType): List<LibraryMediaItem> {
        val collection = if (type == LibraryMediaType.Photo) {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        // Before API 29 only the video table has a duration column.
        val projection = listOfNotNull(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.Video.VideoColumns.DURATION.takeIf { type == LibraryMediaType.Video },
        ).toTypedArray()
        val mimeType = if (type == LibraryMediaType.Photo) "image/%" else "video/%"
        // From API 29, rows are matched by RELATIVE_PATH, and pending rows are skipped, such as a
        // photo PhotoStore is still writing. Older versions match the absolute path under the
        // legacy directory as a prefix.
        val (selection, arguments) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.IS_PENDING} = 0" to
                arrayOf(JalteTraMediaAlbum.relativePath)
        } else {
            @Suppress("DEPRECATION")
            "${MediaStore.MediaColumns.DATA} LIKE ?" to
                arrayOf("${JalteTraMediaAlbum.legacyDirectory().absolutePath}/%")
        }
        // The MIME clause comes last, so mimeType is appended as the last argument to fill the
        // final placeholder.
        val cursor = contentResolver.query(
            collection,
            projection,
            "$selection AND ${MediaStore.MediaColumns.MIME_TYPE} LIKE ?",
            arguments + mimeType,
            null,
        )
            ?: throw IllegalStateException("MediaStore 无法读取 FRIENDKAM 文件")
        // Column indexes follow the projection order. Index 4 exists only in the video projection,
        // which is why photos get a duration of zero.
        return cursor.use {
            buildList {
                while (it.moveToNext()) {
                    // DATE_TAKEN is in milliseconds but DATE_MODIFIED is in seconds, so only the
                    // latter is scaled.
                    val id = it.getLong(0)
                    add(
                        LibraryMediaItem(
                            id = id,
                            uri = ContentUris.withAppendedId(collection, id),
                            displayName = it.getString(1).orEmpty(),
                            type = type,
                            capturedAtMillis = it.getLong(2),
                            modifiedAtMillis = it.getLong(3) * 1000L,
                            durationMillis = if (type == LibraryMediaType.Video) it.getLong(4) else 0L,
                        )
                    )
                }
            }
        }
    }

    fun loadThumbnail(item: LibraryMediaItem, sizePixels: Int): Bitmap =
        if (item.type == LibraryMediaType.Photo) {
            decodePhoto(item.uri, sizePixels)
        } else {
            contentResolver.loadThumbnail(item.uri, Size(sizePixels, sizePixels), null)
        }

    fun loadPhoto(item: LibraryMediaItem, maxDimension: Int): Bitmap {
        check(item.type == LibraryMediaType.Photo) { "媒体文件不是照片" }
        return decodePhoto(item.uri, maxDimension)
    }

    /** Decodes a photo downsampled by powers of two until both sides fit in maxDimension. */
    private fun decodePhoto(uri: Uri, maxDimension: Int): Bitmap {
        // The first pass reads only the size and allocates no pixels. The stream is then opened
        // again for the real decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (contentResolver.openInputStream(uri) ?: throw IllegalStateException("无法打开照片"))
            .use { BitmapFactory.decodeStream(it, null, bounds) }
        check(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取照片尺寸" }
        // Doubles while the next halving would still leave a side at or above maxDimension. For
        // 4000 x 3000 with 320 it stops at 8, since 4000 / 16 = 250 and 3000 / 16 = 187, and
        // decodes at about 500 x 375.
        var sampleSize = 1
        while (
            bounds.outWidth / (sampleSize * 2) >= maxDimension ||
            bounds.outHeight / (sampleSize * 2) >= maxDimension
        ) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return (contentResolver.openInputStream(uri) ?: throw IllegalStateException("无法打开照片"))
            .use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalStateException("无法解码照片")
    }

    fun delete(item: LibraryMediaItem): Boolean = contentResolver.delete(item.uri, null, null) > 0

    /** Renames the file, keeping its extension; false when the name is unchanged or nothing was updated. */
    fun renameFile(item: LibraryMediaItem, newName: String): Boolean {
        val base = newName.trim()
        require(base.isNotEmpty()) { "文件名不能为空" }
        val extension = item.displayName.substringAfterLast('.', "")
        // For clip.mp4, trip becomes trip.mp4 and trip.MP4 is kept as typed. A current name
        // without an extension takes the trimmed text as it is.
        val name = when {
            extension.isEmpty() -> base
            base.endsWith(".$extension", ignoreCase = true) -> base
            else -> "$base.$extension"
        }
        if (name == item.displayName) return false
        val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name) }
        return contentResolver.update(item.uri, values, null, null) > 0
    }
}

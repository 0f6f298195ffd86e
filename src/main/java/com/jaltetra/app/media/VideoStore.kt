/*
 * Creates video entries in MediaStore for a recording and keeps a crash-recovery marker for the
 * one entry in progress. A caller runs createPending, writes through openFileDescriptor, then ends
 * with publish or discard, and both of those clear the marker. The marker is the entry URI plus a
 * random per-process token, committed to private SharedPreferences. Only a marker whose token
 * differs from the current one, left by an earlier process, is deleted by cleanupStalePending.
 */
package com.jaltetra.app.media

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class VideoStore(context: Context) {
    data class PendingVideo(val uri: Uri, val displayName: String)

    private val contentResolver = context.contentResolver
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Clears any stale marker first, so only a marker from this same process makes the call throw.
     */
    fun createPending(): PendingVideo {
        cleanupStalePending()
        val currentUri = preferences.getString(ACTIVE_VIDEO_URI, null)
        if (currentUri != null) {
            throw IllegalStateException("当前进程已有未完成录像")
        }
        // Millisecond precision keeps two recordings started in the same second from sharing a
        // name.
        val displayName = "FRIENDKAM_${FILE_STAMP.format(Date())}.mp4"
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            val now = System.currentTimeMillis()
            put(MediaStore.Video.Media.DATE_TAKEN, now)
            // DATE_TAKEN is stored in milliseconds, while DATE_ADDED and DATE_MODIFIED take
            // seconds.
            put(MediaStore.Video.Media.DATE_ADDED, now / 1000)
            put(MediaStore.Video.Media.DATE_MODIFIED, now / 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, JalteTraMediaAlbum.relativePath)
                // IS_PENDING=1 keeps the entry hidden from other apps until publish resets it to
                // 0.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            } else {
                // Before Q the absolute file path goes in DATA, so the directory must exist before
                // the insert.
                val directory = JalteTraMediaAlbum.legacyDirectory()
                if (!directory.exists() && !directory.mkdirs()) {
                    throw IllegalStateException("无法创建录像目录")
                }
                @Suppress("DEPRECATION")
                put(MediaStore.Video.Media.DATA, File(directory, displayName).absolutePath)
            }
        }
        val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("MediaStore 无法创建录像")
        // commit is synchronous and reports failure. If the marker can't be saved, the new row is
        // deleted so no untracked entry is left.
        if (
            !preferences.edit()
                .putString(ACTIVE_VIDEO_URI, uri.toString())
                .putString(ACTIVE_PROCESS_TOKEN, PROCESS_TOKEN)
                .commit()
        ) {
            contentResolver.delete(uri, null, null)
            throw IllegalStateException("无法记录待完成录像")
        }
        return PendingVideo(uri, displayName)
    }

    @Throws(FileNotFoundException::class)
    fun openFileDescriptor(video: PendingVideo): ParcelFileDescriptor {
        return contentResolver.openFileDescriptor(video.uri, "rw")
            ?: throw IllegalStateException("MediaStore 无法打开录像文件")
    }

    /**
     * Before Q there is no pending flag, so this only clears the marker. If the update doesn't
     * change exactly one row, it throws and keeps the marker, so a later process's cleanup deletes
     * the entry.
     */
    fun publish(video: PendingVideo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.IS_PENDING, 0)
            }
            val updated = contentResolver.update(video.uri, values, null, null)
            if (updated != 1) {
                throw IllegalStateException("MediaStore 无法发布录像")
            }
        }
        clearActiveMarker(video.uri)
    }

    fun discard(video: PendingVideo) {
        // finally clears the marker even when delete throws.
        try {
            contentResolver.delete(video.uri, null, null)
        } finally {
            clearActiveMarker(video.uri)
        }
    }

    /**
     * Returns true only when a marker from an earlier process was found and its entry deleted.
     */
    fun cleanupStalePending(): Boolean {
        val encodedUri = preferences.getString(ACTIVE_VIDEO_URI, null) ?: return false
        // A marker written by this process is still in use; only earlier processes leave stale ones.
        if (preferences.getString(ACTIVE_PROCESS_TOKEN, null) == PROCESS_TOKEN) {
            return false
        }
        val uri = Uri.parse(encodedUri)
        try {
            contentResolver.delete(uri, null, null)
        } finally {
            clearActiveMarker(uri)
        }
        return true
    }

    private fun clearActiveMarker(uri: Uri) {
        // Clears only when the stored URI matches, so a call for some other video leaves the
        // current marker alone.
        if (preferences.getString(ACTIVE_VIDEO_URI, null) == uri.toString()) {
            preferences.edit()
                .remove(ACTIVE_VIDEO_URI)
                .remove(ACTIVE_PROCESS_TOKEN)
                .commit()
        }
    }

    private companion object {
        private val FILE_STAMP = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
        private const val PREFERENCES_NAME = "jaltetra_media_recovery"
        private const val ACTIVE_VIDEO_URI = "active_video_uri"
        private const val ACTIVE_PROCESS_TOKEN = "active_process_token"
        /**
         * A new random token each time the process loads this class, which tells this process's
         * marker apart from older ones.
         */
        private val PROCESS_TOKEN = UUID.randomUUID().toString()
    }
}

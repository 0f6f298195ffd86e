/*
 * Covers MediaLibrary over files saved by PhotoStore and VideoStore: query lists only published
 * album items, newest first, with their types; loadPhoto decodes photos only; renameFile keeps the
 * extension and rejects blank names; delete removes the item.
 */
package com.jaltetra.app.media

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaLibraryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val library = MediaLibrary(app)

    private val jpeg = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Writes the JPEG bytes into the video file, since only the stored entry matters here. An
     * unpublished video must not be listed.
     */
    private fun savedVideo(publish: Boolean): VideoStore.PendingVideo {
        val store = VideoStore(app)
        val video = store.createPending()
        store.openFileDescriptor(video).use { android.os.ParcelFileDescriptor.AutoCloseOutputStream(it).write(jpeg) }
        if (publish) store.publish(video)
        return video
    }

    @Test
    fun queryListsPublishedAlbumItemsNewestFirst() {
        val first = PhotoStore(app).saveJpeg(jpeg, 64, 48)
        // The pauses give each item a distinct capture time, so the order is deterministic.
        Thread.sleep(5)
        val video = savedVideo(publish = true)
        Thread.sleep(5)
        val second = PhotoStore(app).saveJpeg(jpeg, 64, 48)
        savedVideo(publish = false)

        val items = library.query()
        // The unpublished video is absent, and the rest come back as second photo, video, first
        // photo.
        assertEquals(listOf(second.displayName, video.displayName, first.displayName), items.map { it.displayName })
        assertEquals(listOf(LibraryMediaType.Photo, LibraryMediaType.Video, LibraryMediaType.Photo), items.map { it.type })
        assertTrue(items.all { it.capturedAtMillis > 0 })
        // With a 2048 bound, the 64-wide photo comes back at full width. Loading the video item
        // throws IllegalStateException.
        assertEquals(64, library.loadPhoto(items.first(), 2048).width)
        assertThrows(IllegalStateException::class.java) { library.loadPhoto(items[1], 2048) }
    }

    @Test
    fun renameKeepsTheExtensionRefusesBlankAndDeleteRemoves() {
        PhotoStore(app).saveJpeg(jpeg, 64, 48)
        val item = library.query().single()
        // The name is trimmed and .jpg kept: "  engine bay " becomes "engine bay.jpg".
        assertTrue(library.renameFile(item, "  engine bay "))
        val renamed = library.query().single()
        assertEquals("engine bay.jpg", renamed.displayName)
        // Renaming to the current name returns false.
        assertFalse(library.renameFile(renamed, "engine bay.jpg"))
        assertEquals("文件名不能为空", assertThrows(IllegalArgumentException::class.java) { library.renameFile(renamed, " ") }.message)

        assertTrue(library.delete(renamed))
        assertTrue(library.query().isEmpty())
    }
}

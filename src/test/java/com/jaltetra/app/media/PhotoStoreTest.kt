/*
 * Checks photo saving against Robolectric's media store. PhotoStore.saveJpeg writes a plain JPEG,
 * and the test queries the returned uri for its display name, album path and pending flag. It then
 * turns the watermark on through WatermarkSettingsStore and saves the same frame again. Both saves
 * use the same application context, and the two images are compared by their bottom-right corner
 * pixels.
 */
package com.jaltetra.app.media

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoStoreTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * A uniform dark-grey 320×240 frame, encoded once at quality 95 and reused for both saves, so
     * a difference in the corner does not come from the picture content.
     */
    private val frame = ByteArrayOutputStream().also {
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
            .compress(Bitmap.CompressFormat.JPEG, 95, it)
    }.toByteArray()

    /**
     * Reads 60 columns × 20 rows = 1200 pixels, counted inward from the bottom-right corner. The
     * order is fixed, so two identical images give equal lists.
     */
    private fun cornerPixels(photo: SavedPhoto): List<Int> {
        val bitmap = app.contentResolver.openInputStream(photo.uri).use { BitmapFactory.decodeStream(it) }
        return (0 until 60).flatMap { x -> (0 until 20).map { y -> bitmap.getPixel(bitmap.width - 1 - x, bitmap.height - 1 - y) } }
    }

    @Test
    fun savesIntoTheAlbumAndStampsTheWatermarkOnlyWhenEnabled() {
        val store = PhotoStore(app)
        val plain = store.saveJpeg(frame, 320, 240)
        // Expected shape: FRIENDKAM_, then eight digits, six digits and three digits separated by
        // underscores, then .jpg.
        assertTrue(plain.displayName.matches(Regex("FRIENDKAM_\\d{8}_\\d{6}_\\d{3}\\.jpg")))
        app.contentResolver.query(
            plain.uri,
            arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.IS_PENDING),
            null, null, null,
        ).use { cursor ->
            assertTrue(checkNotNull(cursor).moveToFirst())
            assertEquals(plain.displayName, cursor.getString(0))
            assertEquals(JalteTraMediaAlbum.relativePath, cursor.getString(1))
            // IS_PENDING of 0 means the row was published rather than left pending.
            assertEquals(0, cursor.getInt(2))
        }

        // Written after the first save, so only the second photo is taken with the watermark
        // enabled.
        WatermarkSettingsStore(app).save(
            WatermarkConfig(enabled = true, mode = WatermarkMode.Custom, customText = "LAB 7", color = WatermarkColor.White),
        )
        val stamped = store.saveJpeg(frame, 320, 240)
        assertNotEquals(cornerPixels(plain), cornerPixels(stamped))
    }
}

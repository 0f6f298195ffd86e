/*
 * Tests the frozen-frame editor. freeze opens a live preview and freezes it, and drag swipes over
 * a named editing area using points given as fractions of that area. One test draws, adds text,
 * measures, undoes and redoes, erases and saves, then decodes the saved JPEG to check its size and
 * the stroke colour. The other resumes live view and checks that nothing was saved.
 */
package com.jaltetra.app.ui

import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.click
import com.jaltetra.app.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrozenEditorJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val host = AppHost(compose)

    @After
    fun tearDown() = host.close()

    private fun freeze() {
        host.launch()
        host.openPreview()
        host.tap("冻结画面")
        host.awaitText("恢复实时画面")
    }

    /**
     * from and to are fractions of the node's width and height. For example, (0.3, 0.5) to (0.7,
     * 0.5) is a horizontal 300 ms swipe across the middle.
     */
    private fun drag(area: String, from: Offset, to: Offset) =
        compose.onNodeWithContentDescription(area).performTouchInput {
            swipe(Offset(width * from.x, height * from.y), Offset(width * to.x, height * to.y), 300)
        }

    @Test
    fun annotatedFrameIsSavedAtItsOwnSize() {
        freeze()
        drag("冻结画面画笔编辑区域", Offset(0.3f, 0.5f), Offset(0.7f, 0.5f))
        host.tap("文字")
        // The tap lands at a quarter of the height, above the stroke drawn at mid-height.
        compose.onNodeWithContentDescription("冻结画面文字移动区域").performTouchInput { click(Offset(width * 0.5f, height * 0.25f)) }
        host.awaitText("添加文字")
        compose.onNodeWithText("标注内容").performTextInput("A1")
        host.tap("添加")
        host.tap("测量")
        drag("冻结画面测量区域", Offset(0.2f, 0.8f), Offset(0.6f, 0.8f))
        host.awaitText("像素测量")
        // Undo must remove the measurement label and redo must bring it back.
        host.tap("撤销")
        host.await { compose.onAllNodesWithText("像素测量").fetchSemanticsNodes().isEmpty() }
        host.tap("重做")
        host.awaitText("像素测量")
        host.tap("橡皮")
        // The eraser swipe at 0.2 of the height stays clear of the row at 0.5 that the stroke
        // check samples.
        drag("冻结画面局部擦除区域", Offset(0.45f, 0.2f), Offset(0.55f, 0.2f))
        host.tap("完成")
        host.awaitText("已保存到相册")

        val photos = host.albumFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        assertEquals(1, photos.size)
        // Only one photo exists, so the first row's _ID identifies it.
        val uri = checkNotNull(
            host.app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), null, null, null)
        ).use { it.moveToFirst(); android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0)) }
        val saved = host.app.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        // The saved bitmap must be 640×480, the frame's own size.
        assertEquals(640 to 480, saved.width to saved.height)
        // The red stroke crosses the middle of the frame.
        val stroke = (260..380 step 20).map { saved.getPixel(it, 240) }
        // Samples x = 260, 280, …, 380 (seven points) on row 240. Each point must be strongly red,
        // with green and blue both below 110.
        assertTrue(stroke.all { Color.red(it) > 170 && Color.green(it) < 110 && Color.blue(it) < 110 })
    }

    @Test
    fun resumingLiveLeavesWithoutSaving() {
        freeze()
        drag("冻结画面画笔编辑区域", Offset(0.3f, 0.5f), Offset(0.7f, 0.5f))
        // Resuming live view leaves the editor, and the album stays empty.
        host.tap("恢复实时画面")
        host.awaitText("冻结画面")
        assertEquals(0, host.albumFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size)
    }
}

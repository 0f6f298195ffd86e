/*
 * Exercises the files tab. Photos are added with host.albumPhoto before launch, then the app
 * starts without a camera and switches to the files tab. The tests check listing order, filtering,
 * the viewer, multi-selection with delete, and rename, against both the UI and the media store.
 * The qualifier gives a 411×900 dp screen.
 */
package com.jaltetra.app.ui

import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.jaltetra.app.AppHost
import com.jaltetra.app.media.SavedPhoto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h900dp")
class FilesJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val host = AppHost(compose)

    @After
    fun tearDown() = host.close()

    private fun photo(): SavedPhoto = host.albumPhoto()

    private fun openFiles() {
        host.launch(attach = false)
        host.awaitText("文件")
        host.tap("文件")
    }

    @Test
    fun libraryListsTheAlbumAndFilters() {
        val older = photo()
        val newer = photo()
        openFiles()
        host.awaitText("2 个项目")
        // Uses the unmerged tree so each name is its own text node. The list must be newest first:
        // newer before older.
        val names = compose.onAllNodesWithText("FRIENDKAM_", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
        assertEquals(listOf(newer.displayName, older.displayName), names)
        // The video filter shows its empty state, whose button leads to the camera tab waiting for
        // a device.
        host.tap("视频")
        host.awaitText("还没有视频")
        host.tap("前往相机")
        host.awaitText("等待连接")
    }

    @Test
    fun tappingAPhotoOpensTheViewer() {
        val saved = photo()
        openFiles()
        host.tap(saved.displayName)
        // The viewer is found by a content description equal to the photo's display name.
        host.awaitDescription(saved.displayName)
        compose.onNodeWithContentDescription("返回文件").performClick()
        host.awaitText("1 个项目")
    }

    @Test
    fun longPressSelectsAndDeleteRemovesAfterConfirming() {
        val first = photo()
        photo()
        openFiles()
        host.awaitText("2 个项目")
        // A long press starts selection with one item; 全选 then selects both.
        compose.onNodeWithText(first.displayName).performTouchInput { longClick() }
        host.awaitText("已选择 1 项")
        host.tap("全选")
        host.awaitText("已选择 2 项")
        // The header counts what 删除 acts on: the selected items the filter shows.
        host.tap("视频")
        // Under the video filter no selected photo is shown, so the count reads 0, yet the
        // selection survives and shows 2 again under 最近项目.
        host.awaitText("已选择 0 项")
        host.tap("最近项目")
        host.awaitText("已选择 2 项")
        host.tap("删除")
        host.awaitText("所选照片和视频将从设备中永久删除，此操作无法撤销。")
        // The confirm dialog repeats the 删除 label; onLast picks the dialog's button rather than
        // the toolbar's.
        compose.onAllNodesWithText("删除").onLast().performClick()
        host.awaitText("已删除 2 个文件")
        val left = host.albumFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // The deleted rows must be gone from the media store as well as from the list.
        assertTrue("left: $left", left.isEmpty())
    }

    @Test
    fun renameUpdatesTheNameAndRefusesBlank() {
        photo()
        openFiles()
        host.awaitText("1 个项目")
        compose.onAllNodesWithContentDescription("重命名").onFirst().performClick()
        host.awaitText("编辑文件名称")
        val field = compose.onNodeWithText("文件名称")
        // With the field cleared, 保存 is disabled, so a blank name cannot be saved.
        field.performTextClearance()
        host.await { !compose.onNodeWithText("保存").isEnabledNode() }
        field.performTextInput("left valve")
        host.tap("保存")
        host.awaitText("文件名称已更新")
        // The typed base name keeps the .jpg extension, both on screen and in the media store.
        host.awaitText("left valve.jpg")
        assertEquals(listOf("left valve.jpg"), host.albumFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
    }
}

/**
 * A node counts as enabled when its semantics lack the Disabled property.
 */
private fun androidx.compose.ui.test.SemanticsNodeInteraction.isEnabledNode() =
    !fetchSemanticsNode().config.contains(androidx.compose.ui.semantics.SemanticsProperties.Disabled)

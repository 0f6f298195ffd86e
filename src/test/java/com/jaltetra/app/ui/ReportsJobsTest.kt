/*
 * Covers the reports tab. Drafts are seeded through InspectionReportRepository before launch, the
 * UI is driven through AppHost, and results are read back from the repository and from the intents
 * Robolectric records. The tests cover template choice, album photo captions and order, PDF
 * generation and export, clearing the draft, and sharing and deleting records.
 */
package com.jaltetra.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.jaltetra.app.AppHost
import com.jaltetra.app.media.InspectionReportDraft
import com.jaltetra.app.media.InspectionReportImage
import com.jaltetra.app.media.InspectionReportPdfExporter
import com.jaltetra.app.media.InspectionReportRepository
import com.jaltetra.app.media.InspectionReportTemplate
import com.jaltetra.app.media.SavedPhoto
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val host = AppHost(compose)
    /**
     * A getter, so each use constructs a new repository on host.app.
     */
    private val repository get() = InspectionReportRepository(host.app)

    @After
    fun tearDown() = host.close()

    private fun photo(): SavedPhoto = host.albumPhoto()

    /**
     * Saves one album photo, then builds a draft from the template with technician "Li" and that
     * photo captioned "left valve", stores it and returns it. Callers seed it before openReports.
     */
    private fun draftWithPhoto(template: InspectionReportTemplate = InspectionReportTemplate.General): InspectionReportDraft {
        val saved = photo()
        return InspectionReportDraft.create(template).copy(
            technician = "Li",
            images = listOf(InspectionReportImage(saved.uri.toString(), saved.displayName, "left valve")),
        ).also { repository.saveDraft(it) }
    }

    private fun openReports() {
        host.launch(attach = false)
        host.awaitText("报告")
        host.tap("报告")
        host.awaitText("检测报告")
    }

    @Test
    fun draftEditsAreSavedAndTheTemplatePickerSetsItsTitle() {
        openReports()
        // Picking the engine template must set both the template and its title in the stored
        // draft.
        compose.onNodeWithContentDescription("选择报告模板").performClick()
        host.awaitText("发动机")
        host.tap("发动机")
        host.awaitText("发动机内窥检测报告")
        host.reveal("检测人员")
        compose.onNodeWithText("检测人员").performTextInput("Li")
        // Polls, because the typed text reaches the repository without an explicit save step.
        host.await { repository.loadDraft().technician == "Li" }
        assertEquals(InspectionReportTemplate.Engine, repository.loadDraft().template)
        assertEquals("发动机内窥检测报告", repository.loadDraft().title)
    }

    @Test
    fun albumPhotosAreAddedCaptionedMovedAndRemoved() {
        val first = photo()
        val second = photo()
        openReports()
        host.reveal("从 FRIENDKAM 图片库选择")
        host.tap("从 FRIENDKAM 图片库选择")
        host.awaitText(first.displayName)
        // Both photos are picked in order first, second, and the draft keeps that order.
        host.tap(first.displayName)
        host.tap(second.displayName)
        host.tap("完成")
        host.reveal("影像 2")
        // The caption goes to the first image. Moving the first image down gives [second, first];
        // removing the first entry then leaves [first].
        compose.onAllNodesWithText("图注").onFirst().performTextInput("crack")
        host.await { repository.loadDraft().images.firstOrNull()?.caption == "crack" }
        compose.onAllNodesWithContentDescription("影像下移").onFirst().performClick()
        host.await { repository.loadDraft().images.map { it.displayName } == listOf(second.displayName, first.displayName) }
        compose.onAllNodesWithContentDescription("移除影像").onFirst().performClick()
        host.await { repository.loadDraft().images.map { it.displayName } == listOf(first.displayName) }
    }

    @Test
    fun generateWritesTheRecordAndOpensItAndABlankTitleIsRefused() {
        draftWithPhoto()
        openReports()
        host.reveal("生成报告")
        host.tap("生成报告")
        host.awaitText("报告已生成")
        val record = repository.loadRecords().single()
        // The record file must start with the five bytes "%PDF-", the PDF header.
        assertTrue(repository.recordFile(record).readBytes().copyOf(5).contentEquals("%PDF-".toByteArray()))
        // The test's effect dispatcher resumes the generating coroutine on the IO thread, which asks
        // for the viewer just after it sets the message; on a phone both happen in one main-thread task.
        host.await { shadowOf(host.app).peekNextStartedActivity() != null }
        val opened = shadowOf(host.app).nextStartedActivity
        // Generating opens the file with ACTION_VIEW and type application/pdf.
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
        host.reveal("报告标题")
        // With the title cleared, generating is refused with a prompt to fill in the title.
        compose.onNodeWithText("报告标题").performTextClearance()
        host.reveal("生成报告")
        host.tap("生成报告")
        host.awaitText("请填写报告标题")
    }

    @Test
    fun exportWritesAPdfWhereTheUserChose() {
        draftWithPhoto()
        openReports()
        host.reveal("导出 PDF")
        host.tap("导出 PDF")
        val activity = host.activity()
        // Export asks for a destination with ACTION_CREATE_DOCUMENT. The test answers RESULT_OK
        // with a uri to a temp file and checks the PDF header written there.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val target = File.createTempFile("export", ".pdf")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        host.awaitText("报告已导出")
        assertTrue(target.readBytes().copyOf(5).contentEquals("%PDF-".toByteArray()))
    }

    @Test
    fun clearAsksThenEmptiesTheDraftButKeepsTheTemplate() {
        // The Otoscope template is seeded so the test can see that clearing keeps it while the
        // images and technician are emptied.
        draftWithPhoto(InspectionReportTemplate.Otoscope)
        openReports()
        host.reveal("清除现有报告")
        host.tap("清除现有报告")
        host.awaitText("清除所有填写内容？")
        host.tap("清除")
        host.awaitText("已清除填写内容")
        val draft = repository.loadDraft()
        assertEquals(InspectionReportTemplate.Otoscope, draft.template)
        assertTrue(draft.images.isEmpty() && draft.technician.isEmpty())
    }

    @Test
    fun recordsAreSharedAndDeletedAfterConfirming() {
        // The record is created directly with the exporter before launch, so the list shows it.
        val record = repository.createRecord(draftWithPhoto(), InspectionReportPdfExporter(host.app))
        openReports()
        host.reveal("分享报告")
        compose.onNodeWithContentDescription("分享报告").performClick()
        val chooser = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        compose.onNodeWithContentDescription("删除报告").performClick()
        host.awaitText("删除报告？")
        // The dialog's button has the same label; onLast picks it.
        compose.onAllNodesWithText("删除报告").onLast().performClick()
        host.await { repository.loadRecords().isEmpty() }
        // Deleting must remove both the record entry and its file.
        assertTrue(!repository.recordFile(record).exists())
        host.reveal("还没有报告记录")
    }
}

/*
 * Covers InspectionReportRepository records with InspectionReportPdfExporter. Drafts are built
 * from photos really saved through PhotoStore, then the test checks the PDF written for each
 * record, the list order, how the list follows files on disk, and the exporter's refusal of a
 * blank title or an empty image list.
 */
package com.jaltetra.app.media

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InspectionReportRecordsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repository = InspectionReportRepository(app)
    private val exporter = InspectionReportPdfExporter(app)

    private fun draftWithImages(count: Int): InspectionReportDraft {
        // Each image is a 120x90 JPEG saved into the album, so the exporter can open its uri.
        val images = List(count) {
            val photo = PhotoStore(app).saveJpeg(
                ByteArrayOutputStream().also {
                    Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
                }.toByteArray(),
                120,
                90,
            )
            InspectionReportImage(photo.uri.toString(), photo.displayName, "caption $it")
        }
        return InspectionReportDraft.create().copy(images = images)
    }

    /**
     * The trailing space keeps "/Type /Pages" from matching. ISO_8859_1 maps each byte to one
     * char, so binary streams decode without loss.
     */
    private fun pageCount(pdf: ByteArray) = Regex("/Type /Page ").findAll(String(pdf, Charsets.ISO_8859_1)).count()

    @Test
    fun createdRecordsWriteAPdfPerImageAndFollowTheFiles() {
        val first = repository.createRecord(draftWithImages(2), exporter)
        // The pause keeps the two records from sharing a millisecond; the list is expected newest
        // first.
        Thread.sleep(2)
        val second = repository.createRecord(draftWithImages(1), exporter)
        val pdf = repository.recordFile(first).readBytes()
        assertTrue(String(pdf, 0, 5, Charsets.ISO_8859_1) == "%PDF-")
        // Two images give three pages, and the record's pageCount agrees with the file.
        assertEquals(3, pageCount(pdf))
        assertEquals(3, first.pageCount)
        assertEquals(listOf(second.id, first.id), repository.loadRecords().map { it.id })

        // Deleting the PDF file alone drops its record from loadRecords.
        repository.recordFile(second).delete()
        assertEquals(listOf(first.id), repository.loadRecords().map { it.id })
        assertTrue(repository.deleteRecord(first))
        assertTrue(repository.loadRecords().isEmpty())
    }

    @Test
    fun exportRefusesABlankTitleOrNoImage() {
        val output = ByteArrayOutputStream()
        // The draft has one image, so only the blank title can fail.
        assertEquals(
            "报告标题不能为空",
            assertThrows(IllegalArgumentException::class.java) { exporter.export(draftWithImages(1).copy(title = " "), output) }.message,
        )
        assertEquals(
            "请至少选择一张检测图片",
            assertThrows(IllegalArgumentException::class.java) { exporter.export(InspectionReportDraft.create(), output) }.message,
        )
    }
}

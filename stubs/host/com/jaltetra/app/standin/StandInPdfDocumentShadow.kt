/*
 * Stand-in for Android's PDF renderer, which Robolectric leaves without an implementation
 * (startPage throws "document is closed!"). Each page gets a real Canvas over a bitmap at twice
 * the page's size in points, so the app's own drawing runs unchanged, and writeTo writes a real
 * PDF file: one page per page, each showing its page image (JPEG). robolectric.properties
 * registers it.
 */
package com.jaltetra.app.standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class StandInPdfDocumentShadow {
    private class RenderedPage(val info: PdfDocument.PageInfo, val bitmap: Bitmap)

    private val pages = mutableListOf<RenderedPage>()
    private var current: RenderedPage? = null
    private var closed = false

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        // Android's PdfDocument records the drawing as PDF content, but this stub draws into a
        // white bitmap at SCALE times the page size.
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth * SCALE, pageInfo.pageHeight * SCALE, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap).apply { scale(SCALE.toFloat(), SCALE.toFloat()) }
        current = RenderedPage(pageInfo, bitmap)
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo),
        )
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val rendered = checkNotNull(current) { "no current page" }
        // Pages are matched by PageInfo identity, whereas Android compares the Page object itself.
        check(page.info === rendered.info) { "invalid page" }
        pages += rendered
        current = null
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.info }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "current page not finished!" }
        // Each page is written as a single JPEG image, so drawn text and shapes come out as
        // pixels, unlike Android's output.
        PdfWriter(out).write(pages.map { page ->
            val jpeg = ByteArrayOutputStream().also { page.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            PdfWriter.Page(page.info.pageWidth, page.info.pageHeight, page.bitmap.width, page.bitmap.height, jpeg)
        })
    }

    @Implementation
    protected fun close() {
        pages.forEach { it.bitmap.recycle() }
        pages.clear()
        current = null
        closed = true
    }

    private companion object {
        const val SCALE = 2
    }
}

/** Writes a PDF 1.4 file whose pages each show one JPEG image filling the page. */
private class PdfWriter(private val out: OutputStream) {
    class Page(val width: Int, val height: Int, val imageWidth: Int, val imageHeight: Int, val jpeg: ByteArray)

    private val offsets = mutableListOf<Int>()
    private var written = 0

    private fun raw(bytes: ByteArray) {
        out.write(bytes)
        written += bytes.size
    }

    private fun text(value: String) = raw(value.toByteArray(Charsets.ISO_8859_1))

    private fun obj(number: Int, body: () -> Unit) {
        while (offsets.size < number) offsets += 0
        offsets[number - 1] = written
        text("$number 0 obj\n")
        body()
        text("\nendobj\n")
    }

    fun write(pages: List<Page>) {
        text("%PDF-1.4\n")
        // Objects: 1 catalog, 2 page tree, then per page: page, content stream, image.
        val pageIds = pages.indices.map { 3 + it * 3 }
        obj(1) { text("<< /Type /Catalog /Pages 2 0 R >>") }
        obj(2) { text("<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${pages.size} >>") }
        pages.forEachIndexed { index, page ->
            val id = pageIds[index]
            obj(id) {
                text(
                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${page.width} ${page.height}] " +
                        "/Resources << /XObject << /Im0 ${id + 2} 0 R >> >> /Contents ${id + 1} 0 R >>"
                )
            }
            val content = "q ${page.width} 0 0 ${page.height} 0 0 cm /Im0 Do Q".toByteArray(Charsets.ISO_8859_1)
            obj(id + 1) {
                text("<< /Length ${content.size} >>\nstream\n")
                raw(content)
                text("\nendstream")
            }
            obj(id + 2) {
                text(
                    "<< /Type /XObject /Subtype /Image /Width ${page.imageWidth} /Height ${page.imageHeight} " +
                        "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${page.jpeg.size} >>\nstream\n"
                )
                raw(page.jpeg)
                text("\nendstream")
            }
        }
        val xref = written
        text("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { text("%010d 00000 n \n".format(it)) }
        text("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.flush()
    }
}

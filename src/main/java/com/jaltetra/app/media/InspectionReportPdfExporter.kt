/*
 * Renders an inspection report draft into a multi-page PDF: one summary page, then one page for
 * each selected image, written to a content Uri or to any OutputStream. Every page starts with
 * drawHeader. The summary and caption areas are laid out by passing a running y baseline through
 * drawSectionTitle, drawFieldPair and drawParagraph, and each of these returns the next baseline.
 * loadBitmap decodes images at a reduced size, and they are scaled again to fit a fixed box. A
 * failed decode draws a placeholder instead of stopping the export. Labels and fallback texts pass
 * through tr before they are drawn.
 */
package com.jaltetra.app.media

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import com.jaltetra.app.localization.AppLanguage
import java.io.OutputStream
import kotlin.math.min
import kotlin.math.roundToInt

class InspectionReportPdfExporter(context: Context) {
    /**
     * Holding the application context rather than the one passed in keeps the exporter from
     * retaining a shorter-lived context.
     */
    private val appContext = context.applicationContext
    private val contentResolver = appContext.contentResolver

    private fun tr(text: String) = AppLanguage.translate(appContext, text)

    /**
     * Mode "wt" truncates an existing file before writing, and use closes the stream. Because the
     * inner export returns Unit, error fires only when the resolver returns no stream.
     */
    fun export(draft: InspectionReportDraft, destination: Uri) {
        contentResolver.openOutputStream(destination, "wt")?.use { export(draft, it) }
            ?: error("无法创建报告文件")
    }

    /**
     * The caller owns the stream and must close it. Pages are produced in order, summary first,
     * and writeTo runs only after every page is finished. close in finally releases the document
     * even when drawing or writing throws.
     */
    fun export(draft: InspectionReportDraft, output: OutputStream) {
        require(draft.title.isNotBlank()) { "报告标题不能为空" }
        require(draft.images.isNotEmpty()) { "请至少选择一张检测图片" }
        val document = PdfDocument()
        try {
            drawSummaryPage(document, draft)
            draft.images.forEachIndexed { index, image -> drawImagePage(document, draft, image, index) }
            document.writeTo(output)
        } finally {
            document.close()
        }
    }

    private fun drawSummaryPage(document: PdfDocument, draft: InspectionReportDraft) {
        val page = document.startPage(pageInfo(pageNumber = 1))
        val canvas = page.canvas
        drawHeader(canvas, draft.title, draft.reportNumber)

        // With both paragraphs at their line caps, y goes 112 → 136 → 188 → 240 → 292 → 304 → 328
        // → 466.6 → 480.6 → 504.6 → 663, which stays above the footer drawn at 806.
        var y = 112f
        y = drawSectionTitle(canvas, draft.template.subjectSectionTitle, y)
        y = drawFieldPair(canvas, draft.template.customerLabel, draft.customerName,
            draft.template.subjectLabel, draft.vehicleModel, y)
        y = drawFieldPair(canvas, draft.template.identifierLabel, draft.vin,
            draft.template.measurementLabel, draft.mileage, y)
        y = drawFieldPair(canvas, "检测人员", draft.technician, "检测地点", draft.inspectionLocation, y)
        y += 12f
        y = drawSectionTitle(canvas, draft.template.conclusionLabel, y)
        y = drawParagraph(
            canvas,
            tr(draft.conclusion.ifBlank { "未填写检测结论" }),
            x = CONTENT_LEFT,
            y = y,
            width = CONTENT_WIDTH,
            fontSize = 14f,
            maximumLines = 6,
        )
        y += 14f
        y = drawSectionTitle(canvas, draft.template.notesLabel, y)
        drawParagraph(
            canvas,
            tr(draft.notes.ifBlank { draft.template.inspectionHint }),
            x = CONTENT_LEFT,
            y = y,
            width = CONTENT_WIDTH,
            fontSize = 12f,
            maximumLines = 8,
        )

        val footerPaint = textPaint(10f, Color.DKGRAY)
        canvas.drawText(
            tr("共 ${draft.images.size} 张检测影像 · 本报告由 FRIENDKAM 生成"),
            CONTENT_LEFT,
            806f,
            footerPaint,
        )
        // finishPage must come before the next startPage, because PdfDocument allows only one open
        // page at a time.
        document.finishPage(page)
    }

    private fun drawImagePage(
        document: PdfDocument,
        draft: InspectionReportDraft,
        image: InspectionReportImage,
        index: Int,
    ) {
        // The summary takes page 1, so the image at index 0 becomes page 2 while its header reads
        // 1/N.
        val page = document.startPage(pageInfo(pageNumber = index + 2))
        val canvas = page.canvas
        drawHeader(
            canvas,
            tr("检测影像 ${index + 1}/${draft.images.size}"),
            draft.reportNumber,
        )

        // Any failure while parsing or decoding is caught here, so one missing image yields a
        // placeholder page instead of failing the whole report.
        val bitmap = runCatching { loadBitmap(Uri.parse(image.uri), MAX_IMAGE_DIMENSION) }.getOrNull()
        val imageArea = RectF(CONTENT_LEFT, 112f, CONTENT_LEFT + CONTENT_WIDTH, 650f)
        if (bitmap != null) {
            // Uniform fit into the 515×538 box: a 2560×1920 bitmap gives min(515/2560, 538/1920) ≈
            // 0.201 and is drawn at 515×386, centered with its top near 188. Smaller images are
            // scaled up the same way.
            val scale = min(imageArea.width() / bitmap.width, imageArea.height() / bitmap.height)
            val drawWidth = bitmap.width * scale
            val drawHeight = bitmap.height * scale
            val destination = RectF(
                imageArea.centerX() - drawWidth / 2f,
                imageArea.centerY() - drawHeight / 2f,
                imageArea.centerX() + drawWidth / 2f,
                imageArea.centerY() + drawHeight / 2f,
            )
            canvas.drawBitmap(
                bitmap,
                null,
                destination,
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG),
            )
            // Recycled right after drawing, because each page decodes its own bitmap of up to 2560
            // px on a side.
            bitmap.recycle()
        } else {
            canvas.drawRect(imageArea, Paint().apply { color = Color.rgb(238, 242, 240) })
            canvas.drawText(
                tr("影像不可用或已被删除"),
                imageArea.left + 20f,
                imageArea.centerY(),
                textPaint(14f, Color.rgb(181, 63, 63), Typeface.BOLD),
            )
        }

        // The caption falls back to the display name, and then to a translated placeholder when
        // both are blank.
        val caption = image.caption.ifBlank { image.displayName.ifBlank { tr("未填写图注") } }
        drawSectionTitle(canvas, "影像说明", 686f)
        drawParagraph(canvas, caption, CONTENT_LEFT, 720f, CONTENT_WIDTH, 12f, 4)
        document.finishPage(page)
    }

    private fun drawHeader(canvas: Canvas, title: String, reportNumber: String) {
        // Paints the whole page white first, then draws the dark band over the top 84 points.
        canvas.drawColor(Color.WHITE)
        canvas.drawRect(0f, 0f, PAGE_WIDTH.toFloat(), 84f, Paint().apply { color = Color.rgb(17, 21, 20) })
        canvas.drawCircle(48f, 28f, 6f, Paint().apply { color = Color.rgb(95, 225, 194) })
        canvas.drawText("FRIENDKAM", 62f, 33f, textPaint(12f, Color.WHITE, Typeface.BOLD))
        canvas.drawText(tr(title), CONTENT_LEFT, 64f, textPaint(20f, Color.WHITE, Typeface.BOLD))
        // Right-aligned at CONTENT_LEFT + CONTENT_WIDTH (555), so the number ends flush with the
        // content edge.
        canvas.drawText(
            reportNumber,
            CONTENT_LEFT + CONTENT_WIDTH,
            32f,
            textPaint(10f, Color.LTGRAY).apply { textAlign = Paint.Align.RIGHT },
        )
    }

    private fun drawSectionTitle(canvas: Canvas, title: String, y: Float): Float {
        canvas.drawRect(CONTENT_LEFT, y - 14f, CONTENT_LEFT + 4f, y + 4f, Paint().apply {
            color = Color.rgb(10, 108, 91)
        })
        canvas.drawText(tr(title), CONTENT_LEFT + 12f, y, textPaint(14f, Color.rgb(17, 21, 20), Typeface.BOLD))
        // Returns a baseline 24 points lower so callers can chain the next block.
        return y + 24f
    }

    private fun drawFieldPair(
        canvas: Canvas,
        leftLabel: String,
        leftValue: String,
        rightLabel: String,
        rightValue: String,
        y: Float,
    ): Float {
        // Two columns with a 16-point gutter: (515 − 16) / 2 = 249.5, which puts the right column
        // at x = 305.5.
        val columnWidth = (CONTENT_WIDTH - 16f) / 2f
        drawField(canvas, leftLabel, leftValue, CONTENT_LEFT, y, columnWidth)
        drawField(canvas, rightLabel, rightValue, CONTENT_LEFT + columnWidth + 16f, y, columnWidth)
        // Each row takes 52 points: the label, the value 20 below it and the rule at 28.
        return y + 52f
    }

    private fun drawField(canvas: Canvas, label: String, value: String, x: Float, y: Float, width: Float) {
        canvas.drawText(tr(label), x, y, textPaint(9f, Color.GRAY))
        // A blank value shows a dash. Values are cut to 32 characters by count, not by measured
        // width.
        canvas.drawText((value.ifBlank { "—" }).take(32), x, y + 20f, textPaint(12f, Color.rgb(17, 21, 20)))
        canvas.drawLine(x, y + 28f, x + width, y + 28f, Paint().apply {
            color = Color.rgb(221, 227, 224)
            strokeWidth = 1f
        })
    }

    private fun drawParagraph(
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        width: Float,
        fontSize: Float,
        maximumLines: Int,
    ): Float {
        val paint = textPaint(fontSize, Color.rgb(45, 52, 49))
        val lineHeight = fontSize * 1.65f
        var currentY = y
        // Wrapped lines past maximumLines are dropped without a marker. Empty text still yields
        // one blank line, so y advances by one lineHeight.
        wrapText(text, paint, width).take(maximumLines).forEach { line ->
            canvas.drawText(line, x, currentY, paint)
            currentY += lineHeight
        }
        return currentY
    }

    private fun wrapText(text: String, paint: Paint, maximumWidth: Float): List<String> {
        val lines = mutableListOf<String>()
        // Hard line breaks in the input are kept, and each empty source line becomes an empty
        // output line.
        for (rawLine in text.lines()) {
            var start = 0
            if (rawLine.isEmpty()) lines += ""
            while (start < rawLine.length) {
                var breakPoint = paint.breakText(rawLine, start, rawLine.length, true, maximumWidth, null)
                // breakText returns 0 when not even one character fits. Forcing 1 makes sure the
                // loop always advances.
                if (breakPoint <= 0) breakPoint = 1
                var end = start + breakPoint
                // Avoid splitting a word: fall back to the last space inside the measured span.
                if (end < rawLine.length && !rawLine[end - 1].isWhitespace() && !rawLine[end].isWhitespace()) {
                    // With a width that fits 10 characters, "inspect the brake" measures to end =
                    // 10 in the middle of a word. lastIndexOf finds the space at 7, so the line
                    // becomes "inspect". Text without spaces keeps the measured break, because
                    // wordBreak is not beyond start.
                    val wordBreak = rawLine.lastIndexOf(' ', end - 1)
                    if (wordBreak > start) end = wordBreak
                }
                lines += rawLine.substring(start, end).trimEnd()
                start = end
                // Skips the whitespace at the break so the next line does not begin with it.
                while (start < rawLine.length && rawLine[start].isWhitespace()) start++
            }
        }
        return lines
    }

    private fun loadBitmap(uri: Uri, maximumDimension: Int): Bitmap {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri)) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val largestSide = maxOf(info.size.width, info.size.height)
                if (largestSide > maximumDimension) {
                    // For example, 4000×3000 gives scale 0.64 and a 2560×1920 target. Images
                    // already within the cap decode at full size.
                    val scale = maximumDimension.toFloat() / largestSide.toFloat()
                    decoder.setTargetSize(
                        (info.size.width * scale).roundToInt().coerceAtLeast(1),
                        (info.size.height * scale).roundToInt().coerceAtLeast(1),
                    )
                }
            }
        }

        // Read only the dimensions first, then decode with a power-of-two sample size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds pass consumes the stream, so a second one is opened for the real decode. The
        // trailing true keeps the use result non-null, so error fires only when no stream opens.
        contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
            true
        } ?: error("无法打开检测影像")
        var sampleSize = 1
        val largestSide = maxOf(bounds.outWidth, bounds.outHeight)
        // Doubles until the longest side fits: 4000 px needs sampleSize 2, which gives about
        // 2000×1500. This path can therefore land below the cap rather than exactly at it.
        while (largestSide / sampleSize > maximumDimension) sampleSize *= 2
        // A null result from decodeStream also ends in error, which drawImagePage turns into the
        // placeholder.
        return contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: error("无法解码检测影像")
    }

    /**
     * Builds a new Paint on each call, so callers may change fields such as textAlign without
     * affecting other text.
     */
    private fun textPaint(size: Float, color: Int, style: Int = Typeface.NORMAL) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        typeface = Typeface.create("sans-serif", style)
    }

    /**
     * Every page has the same size, in PDF units of 1/72 inch.
     */
    private fun pageInfo(pageNumber: Int) = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()

    private companion object {
        const val PAGE_WIDTH = 595
        const val PAGE_HEIGHT = 842
        const val CONTENT_LEFT = 40f
        const val CONTENT_WIDTH = 515f
        // Upper bound, in pixels, for the longest decoded side in both loadBitmap paths.
        const val MAX_IMAGE_DIMENSION = 2560
    }
}

/*
 * Stamps a text watermark onto photos, either by decoding a JPEG, drawing the label into it and
 * re-encoding it, or by handing back the label as raw RGBA bytes for another stage to composite.
 * Both paths share renderBitmap, which sizes the text from the shorter output side and draws an
 * outlined label onto a tightly padded bitmap. applyToJpeg then places that label in a corner
 * using overlayOffset. Every bitmap created here is recycled in a finally block, so native pixel
 * memory is released even when drawing or encoding throws.
 */
package com.jaltetra.app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object WatermarkRenderer {
    private const val JPEG_QUALITY = 94
    private const val TEXT_SIZE_RATIO = 0.042f
    private const val MARGIN_RATIO = 0.03f
    private const val MIN_TEXT_SIZE_PX = 16f
    private const val MAX_TEXT_SIZE_PX = 64f

    /**
     * Returns the same input array when the watermark is off, its text is blank, or no overlay can
     * be rendered. Otherwise it returns a newly encoded JPEG. Decode, allocation or encode
     * failures throw IllegalStateException through error.
     */
    fun applyToJpeg(
        jpeg: ByteArray,
        config: WatermarkConfig,
        timeMillis: Long,
    ): ByteArray {
        if (!config.enabled || config.textAt(timeMillis).isBlank()) return jpeg
        val source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            ?: error("Unable to decode JPEG for watermark")
        // Decoded bitmaps are immutable by default and a Canvas needs a mutable target, so drawing
        // goes into an ARGB_8888 copy.
        val output = source.copy(Bitmap.Config.ARGB_8888, true)
            ?: error("Unable to allocate watermarked photo")
        // The decoded source is not needed after the copy; the identity check keeps the bitmap
        // that is still used from being recycled.
        if (output != source) source.recycle()

        try {
            val overlay = renderBitmap(config, output.width, output.height, timeMillis)
            if (overlay == null) {
                return jpeg
            }
            try {
                val offset = overlayOffset(
                    outputWidth = output.width,
                    outputHeight = output.height,
                    overlayWidth = overlay.width,
                    overlayHeight = overlay.height,
                    position = config.position,
                )
                Canvas(output).drawBitmap(overlay, offset.first.toFloat(), offset.second.toFloat(), null)
            } finally {
                overlay.recycle()
            }

            // The input length is only an initial capacity for the buffer; the stream grows if the
            // re-encoded JPEG at quality 94 is larger.
            return ByteArrayOutputStream(jpeg.size).use { stream ->
                val compressed = output.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
                if (!compressed) error("Unable to encode watermarked JPEG")
                stream.toByteArray()
            }
        } finally {
            output.recycle()
        }
    }

    /**
     * Returns null in the same cases as renderBitmap. The bytes are row-major from the top-left
     * corner with no row padding, width*height*4 long, and the position is carried along so the
     * receiver can place the label.
     */
    fun renderOverlay(
        config: WatermarkConfig,
        outputWidth: Int,
        outputHeight: Int,
        timeMillis: Long,
    ): WatermarkOverlay? {
        val bitmap = renderBitmap(config, outputWidth, outputHeight, timeMillis) ?: return null
        return try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // Convert packed ARGB pixels to RGBA byte order.
            val rgba = ByteArray(pixels.size * 4)
            var dest = 0
            pixels.forEach { argb ->
                rgba[dest++] = ((argb shr 16) and 0xff).toByte()
                rgba[dest++] = ((argb shr 8) and 0xff).toByte()
                rgba[dest++] = (argb and 0xff).toByte()
                // getPixels yields non-premultiplied ARGB ints, so alpha moves to the end:
                // 0x80FF0000 becomes the bytes FF, 00, 00, 80.
                rgba[dest++] = (argb ushr 24).toByte()
            }
            WatermarkOverlay(
                rgba = rgba,
                width = bitmap.width,
                height = bitmap.height,
                position = config.position,
            )
        } finally {
            bitmap.recycle()
        }
    }

    private fun renderBitmap(
        config: WatermarkConfig,
        outputWidth: Int,
        outputHeight: Int,
        timeMillis: Long,
    ): Bitmap? {
        // Bitmap.createBitmap rejects zero sizes, so this guard and the max(1, …) calls below keep
        // it from throwing.
        if (!config.enabled || outputWidth <= 0 || outputHeight <= 0) return null
        val text = config.textAt(timeMillis)
        if (text.isBlank()) return null

        val minDimension = min(outputWidth, outputHeight)
        // Text is 4.2% of the shorter side, clamped to 16–64 px. For example, 1080x1920 gives
        // 1080*0.042 ≈ 45.4 px.
        val textSize = (minDimension * TEXT_SIZE_RATIO).coerceIn(MIN_TEXT_SIZE_PX, MAX_TEXT_SIZE_PX)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            this.textSize = textSize
            color = config.effectiveColorArgb()
        }
        val textBounds = Rect()
        paint.getTextBounds(text, 0, text.length, textBounds)
        // At 45.4 px the padding is round(12.7) = 13 px. This leaves room for the half of the
        // stroke that extends outside the glyph edges.
        val padding = max(4f, textSize * 0.28f).roundToInt()
        val width = max(1, textBounds.width() + padding * 2)
        val height = max(1, textBounds.height() + padding * 2)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val x = padding.toFloat()
        // textBounds.top is negative, since it is the ascent above the baseline. Subtracting it
        // lowers the baseline so the glyph tops sit exactly at the padding.
        val y = padding.toFloat() - textBounds.top

        // Dark translucent outline first, then the filled text on top.
        paint.apply {
            style = Paint.Style.STROKE
            strokeWidth = max(2f, textSize * 0.09f)
            color = 0xB0000000.toInt()
        }
        canvas.drawText(text, x, y, paint)
        paint.apply {
            style = Paint.Style.FILL
            // The stroke pass overwrote the color, so the configured fill color has to be set
            // again before the second draw.
            color = config.effectiveColorArgb()
        }
        canvas.drawText(text, x, y, paint)
        return bitmap
    }

    /**
     * The margin is 3% of the shorter side, at least 8 px. For 1080x1920 with a 200x70 label at
     * BottomRight, the margin is 32, so left = 1080-200-32 = 848 and top = 1920-70-32 = 1818. The
     * clamp keeps the label inside the image, and a label larger than the image is pinned to 0.
     */
    private fun overlayOffset(
        outputWidth: Int,
        outputHeight: Int,
        overlayWidth: Int,
        overlayHeight: Int,
        position: WatermarkPosition,
    ): Pair<Int, Int> {
        val margin = (min(outputWidth, outputHeight) * MARGIN_RATIO).roundToInt().coerceAtLeast(8)
        val left = when (position) {
            WatermarkPosition.TopLeft,
            WatermarkPosition.BottomLeft -> margin
            WatermarkPosition.TopRight,
            WatermarkPosition.BottomRight -> outputWidth - overlayWidth - margin
        }.coerceIn(0, max(0, outputWidth - overlayWidth))
        val top = when (position) {
            WatermarkPosition.TopLeft,
            WatermarkPosition.TopRight -> margin
            WatermarkPosition.BottomLeft,
            WatermarkPosition.BottomRight -> outputHeight - overlayHeight - margin
        }.coerceIn(0, max(0, outputHeight - overlayHeight))
        return left to top
    }
}

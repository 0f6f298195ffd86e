/*
 * Annotates a frozen frame: strokes, text labels and pixel measurement lines drawn over the JPEG
 * in the chosen colour, with an eraser and undo/redo. Annotations are kept in the frame's own
 * pixel coordinates, so 完成 draws them onto the frame at its own size, encodes a JPEG and hands
 * it to onSave. 恢复实时画面 leaves without saving.
 */
package com.jaltetra.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas as NativeCanvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas as ComposeCanvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.jaltetra.app.ui.theme.Danger
import java.io.ByteArrayOutputStream
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

private val EDITOR_COLORS = listOf(
    EditorColor("白色", Color.White),
    EditorColor("红色", Color(0xFFE53935)),
    EditorColor("橙色", Color(0xFFFB8C00)),
    EditorColor("黄色", Color(0xFFFDD835)),
    EditorColor("绿色", Color(0xFF43A047)),
    EditorColor("蓝色", Color(0xFF1E88E5)),
)

private val MEASUREMENT_COLOR = Color(0xFFFDD835)

private val TOOL_LABELS = mapOf(
    FrozenTool.Draw to "画笔",
    FrozenTool.Erase to "橡皮",
    FrozenTool.Text to "文字",
    FrozenTool.Measure to "测量",
)

private val TOOL_AREAS = mapOf(
    FrozenTool.Draw to "冻结画面画笔编辑区域",
    FrozenTool.Erase to "冻结画面局部擦除区域",
    FrozenTool.Text to "冻结画面文字移动区域",
    FrozenTool.Measure to "冻结画面测量区域",
)

/** Where the frame sits in the canvas when fitted inside it, and how image and canvas points map. */
private class FrameFit(canvas: IntSize, val frameWidth: Int, val frameHeight: Int) {
    val scale = min(canvas.width / frameWidth.toFloat(), canvas.height / frameHeight.toFloat())
    val left = (canvas.width - frameWidth * scale) / 2f
    val top = (canvas.height - frameHeight * scale) / 2f

    fun toFrame(point: Offset) = Offset((point.x - left) / scale, (point.y - top) / scale)
    fun toCanvas(point: Offset) = Offset(left + point.x * scale, top + point.y * scale)
}

@Composable
internal fun FrozenFrameEditor(
    jpeg: ByteArray,
    onSave: (ByteArray, Int, Int) -> Unit,
    onResumeLive: () -> Unit,
) {
    val frame = remember(jpeg) { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) }
    val annotations = remember(jpeg) { mutableStateListOf<FrozenAnnotation>() }
    val undoHistory = remember(jpeg) { mutableStateListOf<List<FrozenAnnotation>>() }
    val redoHistory = remember(jpeg) { mutableStateListOf<List<FrozenAnnotation>>() }
    var tool by remember { mutableStateOf(FrozenTool.Draw) }
    var color by remember { mutableStateOf(EDITOR_COLORS[1]) }
    var pendingText by remember { mutableStateOf<Offset?>(null) }
    var draft by remember { mutableStateOf<List<Offset>>(emptyList()) }
    var failed by remember { mutableStateOf(false) }

    /** Shows next, keeping what was shown in history so that undo or redo can bring it back. */
    fun show(next: List<FrozenAnnotation>, history: MutableList<List<FrozenAnnotation>>) {
        history.add(annotations.toList())
        annotations.clear()
        annotations.addAll(next)
    }

    fun change(next: List<FrozenAnnotation>) {
        redoHistory.clear()
        show(next, undoHistory)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .safeDrawingPadding(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TextButton(onClick = onResumeLive) { Text("恢复实时画面", color = Color.White) }
            TextButton(
                onClick = { show(undoHistory.removeAt(undoHistory.lastIndex), redoHistory) },
                enabled = undoHistory.isNotEmpty(),
            ) { Text("撤销", color = Color.White) }
            TextButton(
                onClick = { show(redoHistory.removeAt(redoHistory.lastIndex), undoHistory) },
                enabled = redoHistory.isNotEmpty(),
            ) { Text("重做", color = Color.White) }
            Button(
                onClick = {
                    val rendered = frame?.let { runCatching { renderAnnotations(it, annotations) }.getOrNull() }
                    failed = rendered == null
                    if (rendered != null) onSave(rendered, frame.width, frame.height)
                },
            ) { Text("完成") }
        }
        if (failed) Text("编辑图片生成失败，请重试。", color = Danger, modifier = Modifier.padding(horizontal = 12.dp))
        if (frame == null) {
            Text("编辑图片生成失败，请重试。", color = Danger)
            return@Column
        }
        val area = tr(TOOL_AREAS.getValue(tool))
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val image = remember(frame) { frame.asImageBitmap() }
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .semantics { contentDescription = area }
                    .pointerInput(tool, color) {
                        val currentFit = FrameFit(size, frame.width, frame.height)
                        if (tool == FrozenTool.Text) {
                            detectTapGestures { pendingText = currentFit.toFrame(it) }
                            return@pointerInput
                        }
                        detectDragGestures(
                            onDragStart = { draft = listOf(currentFit.toFrame(it)) },
                            onDrag = { change, _ -> draft = draft + currentFit.toFrame(change.position) },
                            onDragCancel = { draft = emptyList() },
                            onDragEnd = {
                                val points = draft
                                draft = emptyList()
                                when (tool) {
                                    FrozenTool.Draw ->
                                        change(annotations + FrozenAnnotation.Stroke(points, color.value))
                                    FrozenTool.Measure -> if (points.size >= 2) {
                                        val line = FrozenAnnotation.Measurement(points.first(), points.last())
                                        change(annotations + line)
                                    }
                                    FrozenTool.Erase -> {
                                        val erased = erase(annotations, points, frame.width, frame.height)
                                        if (erased != annotations.toList()) change(erased)
                                    }
                                    FrozenTool.Text -> Unit
                                }
                            },
                        )
                    },
            ) {
                val canvasSize = IntSize(size.width.roundToInt(), size.height.roundToInt())
                val fit = FrameFit(canvasSize, frame.width, frame.height)
                drawImage(
                    image = image,
                    dstOffset = IntOffset(fit.left.roundToInt(), fit.top.roundToInt()),
                    dstSize = IntSize((frame.width * fit.scale).roundToInt(), (frame.height * fit.scale).roundToInt()),
                )
                annotations.forEach { drawAnnotation(it, fit) }
                if (draft.size >= 2) {
                    when (tool) {
                        FrozenTool.Draw -> drawAnnotation(FrozenAnnotation.Stroke(draft, color.value), fit)
                        FrozenTool.Measure ->
                            drawAnnotation(FrozenAnnotation.Measurement(draft.first(), draft.last()), fit)
                        else -> Unit
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FrozenTool.entries.forEach { option ->
                FilterChip(
                    selected = tool == option,
                    onClick = { tool = option },
                    label = { Text(TOOL_LABELS.getValue(option)) },
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            EDITOR_COLORS.forEach { option ->
                FilterChip(
                    selected = color == option,
                    onClick = { color = option },
                    label = { Text(option.name) },
                    leadingIcon = { Box(Modifier.size(14.dp).background(option.value, CircleShape)) },
                )
            }
        }
        annotations.filterIsInstance<FrozenAnnotation.Measurement>().lastOrNull()?.let { line ->
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("像素测量", color = Color.White)
                Text("${measuredLength(line)} px", color = Color.White)
            }
        }
    }

    pendingText?.let { position ->
        var label by remember(position) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { pendingText = null },
            title = { Text("添加文字") },
            text = {
                Column {
                    Text("输入要显示在冻结画面上的标注内容")
                    OutlinedTextField(value = label, onValueChange = { label = it }, label = { Text("标注内容") })
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        change(annotations + FrozenAnnotation.TextLabel(label.trim(), position, color.value))
                        pendingText = null
                    },
                    enabled = label.isNotBlank(),
                ) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = { pendingText = null }) { Text("取消") } },
        )
    }
}

private fun measuredLength(line: FrozenAnnotation.Measurement) =
    hypot(line.end.x - line.start.x, line.end.y - line.start.y).roundToInt()

private fun eraserRadius(width: Int, height: Int) = max(width, height) / 40f

private fun strokeWidth(width: Int, height: Int) = max(3f, max(width, height) / 160f)

private fun textSize(width: Int, height: Int) = max(14f, max(width, height) / 24f)

/** A text label's box in frame coordinates, for the eraser's hit test. */
private fun labelBounds(label: FrozenAnnotation.TextLabel, frameWidth: Int, frameHeight: Int): RectF {
    val size = textSize(frameWidth, frameHeight)
    val width = Paint().apply { textSize = size }.measureText(label.text)
    return RectF(label.position.x, label.position.y - size, label.position.x + width, label.position.y)
}

/**
 * Removes the stroke points the eraser passes over (splitting a stroke where it was cut) and every
 * text label or measurement line it touches.
 */
private fun erase(
    annotations: List<FrozenAnnotation>,
    path: List<Offset>,
    frameWidth: Int,
    frameHeight: Int,
): List<FrozenAnnotation> {
    val radius = eraserRadius(frameWidth, frameHeight)
    fun touched(point: Offset) = path.any { hypot(it.x - point.x, it.y - point.y) <= radius }
    return annotations.flatMap { annotation ->
        when (annotation) {
            is FrozenAnnotation.Stroke -> {
                val pieces = mutableListOf<MutableList<Offset>>(mutableListOf())
                annotation.points.forEach { point ->
                    if (touched(point)) pieces.add(mutableListOf()) else pieces.last().add(point)
                }
                pieces.filter { it.isNotEmpty() }.map { FrozenAnnotation.Stroke(it, annotation.color) }
            }
            is FrozenAnnotation.TextLabel -> {
                val bounds = labelBounds(annotation, frameWidth, frameHeight).apply { inset(-radius, -radius) }
                val hit = path.any { bounds.contains(it.x, it.y) } || touched(annotation.position)
                if (hit) emptyList() else listOf(annotation)
            }
            is FrozenAnnotation.Measurement -> {
                val steps = 20
                val hit = (0..steps).any { step ->
                    touched(annotation.start + (annotation.end - annotation.start) * (step / steps.toFloat()))
                }
                if (hit) emptyList() else listOf(annotation)
            }
        }
    }
}

private fun DrawScope.drawAnnotation(annotation: FrozenAnnotation, fit: FrameFit) {
    val width = strokeWidth(fit.frameWidth, fit.frameHeight) * fit.scale
    when (annotation) {
        is FrozenAnnotation.Stroke -> annotation.points.zipWithNext { a, b ->
            drawLine(annotation.color, fit.toCanvas(a), fit.toCanvas(b), width, StrokeCap.Round)
        }
        is FrozenAnnotation.TextLabel -> drawContext.canvas.nativeCanvas.drawText(
            annotation.text,
            fit.toCanvas(annotation.position).x,
            fit.toCanvas(annotation.position).y,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = annotation.color.toArgb()
                textSize = textSize(fit.frameWidth, fit.frameHeight) * fit.scale
            },
        )
        is FrozenAnnotation.Measurement -> {
            drawLine(
                MEASUREMENT_COLOR,
                fit.toCanvas(annotation.start),
                fit.toCanvas(annotation.end),
                width,
                StrokeCap.Round,
            )
            drawContext.canvas.nativeCanvas.drawText(
                "${measuredLength(annotation)} px",
                fit.toCanvas(annotation.end).x,
                fit.toCanvas(annotation.end).y,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = MEASUREMENT_COLOR.toArgb()
                    textSize = textSize(fit.frameWidth, fit.frameHeight) * fit.scale
                },
            )
        }
    }
}

/** Draws the annotations onto a copy of the frame at its own size and encodes it as JPEG. */
private fun renderAnnotations(frame: Bitmap, annotations: List<FrozenAnnotation>): ByteArray {
    val output = frame.copy(Bitmap.Config.ARGB_8888, true) ?: error("Unable to copy the frozen frame")
    try {
        val composeCanvas = ComposeCanvas(NativeCanvas(output))
        val scope = CanvasDrawScope()
        val fit = FrameFit(IntSize(frame.width, frame.height), frame.width, frame.height)
        scope.draw(
            Density(1f),
            LayoutDirection.Ltr,
            composeCanvas,
            Size(frame.width.toFloat(), frame.height.toFloat()),
        ) {
            annotations.forEach { drawAnnotation(it, fit) }
        }
        return ByteArrayOutputStream().use { stream ->
            check(output.compress(Bitmap.CompressFormat.JPEG, 95, stream)) { "Unable to encode the edited frame" }
            stream.toByteArray()
        }
    } finally {
        output.recycle()
    }
}

/*
 * Shows one library item full screen: a photo decoded through loadViewerPhoto, or a video played
 * in a VideoView with play and pause. 返回文件 closes it.
 */
package com.jaltetra.app.ui

import android.graphics.Bitmap
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.jaltetra.app.media.LibraryMediaItem
import com.jaltetra.app.media.LibraryMediaType
import com.jaltetra.app.media.MediaLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any item whose type is not Photo goes to the video player. The name in the header goes to
 * material3.Text directly, so a file name is never looked up for translation, and the weighted Box
 * takes all the height left below that row.
 */
@Composable
internal fun MediaViewer(item: LibraryMediaItem, mediaLibrary: MediaLibrary, onClose: () -> Unit) {
    // The black background is set before safeDrawingPadding, so it also fills behind the system
    // bars while the content stays clear of them.
    Column(Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回文件", tint = Color.White)
            }
            androidx.compose.material3.Text(item.displayName, color = Color.White)
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (item.type == LibraryMediaType.Photo) ViewerPhoto(item, mediaLibrary) else ViewerVideo(item)
        }
    }
}

@Composable
private fun ViewerPhoto(item: LibraryMediaItem, mediaLibrary: MediaLibrary) {
    // Keyed on item, so a new item restarts the load from null again; runCatching turns any
    // exception from the decode into a failed Result that the UI shows instead of throwing.
    val photo by produceState<Result<Bitmap>?>(null, item) {
        value = runCatching { withContext(Dispatchers.IO) { loadViewerPhoto(mediaLibrary, item) } }
    }
    val loaded = photo
    when {
        loaded == null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text("正在打开照片", color = Color.White)
        }
        loaded.isFailure -> Text("照片无法打开", color = Color.White)
        else -> Image(
            bitmap = loaded.getOrThrow().asImageBitmap(),
            contentDescription = item.displayName,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

@Composable
private fun ViewerVideo(item: LibraryMediaItem) {
    val context = LocalContext.current
    var playing by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Remembered per item, so another item gets a fresh VideoView with its own URI, and the
    // listeners write into the Compose state above. Returning true from the error listener marks
    // the error handled, which keeps VideoView from showing its own error dialog.
    val videoView = remember(item) {
        VideoView(context).apply {
            setOnErrorListener { _, _, _ ->
                failed = true
                true
            }
            // Resets the flag at the end of playback so the button offers play again.
            setOnCompletionListener { playing = false }
            setVideoURI(item.uri)
        }
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // weight with fill = false lets the video shrink to the height left over, so the button
        // below stays on screen.
        AndroidView(factory = { videoView }, modifier = Modifier.fillMaxWidth().weight(1f, fill = false))
        if (failed) Text("视频无法播放", color = Color.White)
        // The flag is flipped right after start or pause, and the label is read from it on the
        // next composition.
        Button(
            onClick = {
                if (playing) videoView.pause() else videoView.start()
                playing = !playing
            },
            modifier = Modifier.padding(12.dp),
        ) { Text(if (playing) "暂停视频" else "播放视频") }
    }
}


/*
 * The files tab: the album's photos and videos in a grid with a filter, pull to refresh, and a
 * selection mode (long press or 选择文件) for deleting. Each card opens its item, and its rename
 * button edits the file name. The action message reports what a delete or rename did.
 */
package com.jaltetra.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jaltetra.app.media.LibraryMediaItem
import com.jaltetra.app.media.LibraryMediaType
import com.jaltetra.app.media.MediaLibrary
import com.jaltetra.app.ui.theme.Danger
import com.jaltetra.app.ui.theme.Ink
import com.jaltetra.app.ui.theme.MintDeep
import com.jaltetra.app.ui.theme.MintSoft
import com.jaltetra.app.ui.theme.Slate
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The item whose name a card's 重命名 is editing, and the name being typed. */
internal class FileRename(val item: MutableState<LibraryMediaItem?>, val value: MutableState<String>)

/**
 * The default instance holds its own state, which no edit card here reads. FilesScreen provides
 * its remembered FileRename around the grid, so a card's rename button fills the same state that
 * decides whether the edit card is shown. That instance is never replaced, so a static local is
 * enough.
 */
internal val LocalFileRename = staticCompositionLocalOf { FileRename(mutableStateOf(null), mutableStateOf("")) }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FilesScreen(
    padding: PaddingValues,
    mediaLibrary: MediaLibrary,
    libraryState: MediaLibraryState,
    isLoading: Boolean,
    gridState: LazyGridState,
    onRefresh: () -> Unit,
    onConnectUsb: () -> Unit,
    onViewMedia: (LibraryMediaItem) -> Unit,
) {
    val filter = remember { mutableStateOf(MediaFilter.Recent) }
    // Selection is keyed by Uri string, so it keeps matching after a refresh produces new item
    // objects for the same files. Keys whose files are gone simply match nothing.
    val selectedKeys = remember { mutableStateOf(setOf<String>()) }
    val actionMessage = remember { mutableStateOf("") }
    var selecting by remember { mutableStateOf(false) }
    var confirmingDelete by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val rename = remember { FileRename(mutableStateOf(null), mutableStateOf("")) }
    // Any state other than Loaded shows as an empty list.
    val items = (libraryState as? MediaLibraryState.Loaded)?.items.orEmpty()
    val visibleItems = filter.value.apply(items)
    // Selection mode is on while the flag is set or any key is selected. It ends only when both
    // are cleared, as the close button does.
    val selectionMode = selecting || selectedKeys.value.isNotEmpty()
    // Only visible items count. Select three items under one filter, then switch to a filter
    // showing one of them: the header says 1, and a delete removes just that file. The other keys
    // are dropped when the selection is cleared.
    val selectedItems = visibleItems.filter { it.uri.toString() in selectedKeys.value }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (selectionMode) "已选择 ${selectedItems.size} 项" else "文件",
                style = MaterialTheme.typography.headlineSmall,
                color = Ink,
            )
            Spacer(Modifier.weight(1f))
            if (selectionMode) {
                // False for an empty list. Selecting all replaces the keys with exactly the
                // visible items, so selections hidden by the filter are dropped. Deselecting
                // clears every key, so selection mode stays open only if the flag was set with
                // 选择文件.
                val allSelected = visibleItems.isNotEmpty() && selectedItems.size == visibleItems.size
                TextButton(onClick = {
                    selectedKeys.value = if (allSelected) emptySet() else visibleItems.map { it.uri.toString() }.toSet()
                }) { Text(if (allSelected) "取消全选" else "全选") }
                // Opens the confirmation dialog; nothing is deleted until it is confirmed.
                TextButton(onClick = { confirmingDelete = true }, enabled = selectedItems.isNotEmpty()) {
                    Text("删除", color = Danger)
                }
                IconButton(onClick = {
                    selecting = false
                    selectedKeys.value = emptySet()
                }) { Icon(Icons.Default.Close, contentDescription = "退出文件选择") }
            } else {
                TextButton(onClick = { selecting = true }, enabled = visibleItems.isNotEmpty()) { Text("选择文件") }
            }
        }
        Row(
            modifier = Modifier.padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per MediaFilter entry. A tap replaces the filter but keeps the selection
            // keys.
            MediaFilter.entries.forEach { option ->
                FilterChip(
                    selected = filter.value == option,
                    onClick = { filter.value = option },
                    label = { Text(option.sectionTitle()) },
                )
            }
        }
        // The edit card appears whenever a card's rename button has set an item. The typed text is
        // kept in rename.value.
        rename.item.value?.let { item ->
            Card(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("编辑文件名称", style = MaterialTheme.typography.titleMedium, color = Ink)
                    OutlinedTextField(
                        value = rename.value.value,
                        onValueChange = { rename.value.value = it },
                        label = { Text("文件名称") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // FileRenameButtonContent is called with the save label, and its result is
                        // invoked at once. It receives the scope, the library, both rename states
                        // and actionMessage.
                        FileRenameButtonContent(
                            scope = scope,
                            mediaLibrary = mediaLibrary,
                            item = item,
                            onRefresh = onRefresh,
                            renameValue = rename.value,
                            renameItem = rename.item,
                            actionMessage = actionMessage,
                        ) { Text("保存") }()
                        // Cancelling only clears the item. The typed text stays in rename.value
                        // until the next rename button overwrites it.
                        TextButton(onClick = { rename.item.value = null }) { Text("取消") }
                    }
                }
            }
        }
        // An empty message hides this line.
        if (actionMessage.value.isNotEmpty()) {
            Text(
                actionMessage.value,
                color = MintDeep,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            )
        }
        // The refresh indicator follows the caller's isLoading, not the gesture, so it stays up
        // for as long as the caller reports loading.
        PullToRefreshBox(
            isRefreshing = isLoading,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // The content is built outside the provider but invoked inside it, so the composables
            // it runs read this screen's rename state through LocalFileRename.
            val content = FilesScreenPullContent(
                libraryState = libraryState,
                onRefresh = onRefresh,
                visibleItems = visibleItems,
                onOpenCamera = onConnectUsb,
                gridState = gridState,
                mediaLibrary = mediaLibrary,
                selectedKeys = selectedKeys,
                selectionMode = selectionMode,
                onOpenMedia = onViewMedia,
                filter = filter,
            )
            CompositionLocalProvider(LocalFileRename provides rename) {
                with(content) { invoke() }
            }
        }
    }

    if (confirmingDelete) {
        // Confirming copies selectedItems into deleting before the keys are cleared and selection
        // mode ends. The launched DeleteItemsAction still gets the files, while the screen returns
        // to normal at once. The job runs in the screen's composition scope and is cancelled if
        // FilesScreen leaves composition.
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            title = { Text("删除 ${selectedItems.size} 个文件？") },
            text = { Text("所选照片和视频将从设备中永久删除，此操作无法撤销。") },
            confirmButton = {
                TextButton(onClick = {
                    confirmingDelete = false
                    val deleting = selectedItems
                    selectedKeys.value = emptySet()
                    selecting = false
                    scope.launch { DeleteItemsAction(onRefresh, deleting, mediaLibrary, actionMessage)() }
                }) { Text("删除", color = Danger) }
            },
            dismissButton = { TextButton(onClick = { confirmingDelete = false }) { Text("取消") } },
        )
    }
}

/**
 * The spinner takes the icon's place while loading. The button appears only when both a label and
 * an action are given.
 */
@Composable
internal fun MediaLibraryMessage(
    icon: ImageVector?,
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        if (isLoading) {
            CircularProgressIndicator()
        } else if (icon != null) {
            Icon(icon, contentDescription = null, tint = MintDeep)
        }
        Text(title, style = MaterialTheme.typography.titleMedium, color = Ink)
        Text(message, color = Slate)
        if (actionLabel != null && onAction != null) Button(onClick = onAction) { Text(actionLabel) }
    }
}

/**
 * Takes the whole visible list and an index, and reads the rename state from LocalFileRename
 * rather than from a parameter.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FilesGridItem(
    visibleItems: List<LibraryMediaItem>,
    mediaLibrary: MediaLibrary,
    selectionMode: Boolean,
    selectedKeys: MutableState<Set<String>>,
    onOpenMedia: (LibraryMediaItem) -> Unit,
    index: Int,
) {
    val item = visibleItems[index]
    val rename = LocalFileRename.current
    val selected = item.uri.toString() in selectedKeys.value
    // Starts as null, so only the MintSoft background shows, then loads a 320 px thumbnail on the
    // IO dispatcher. The state is keyed on item, so a different item at this position reloads it,
    // and leaving composition cancels the load.
    val thumbnail by produceState<Bitmap?>(null, item) {
        value = withContext(Dispatchers.IO) { loadMediaCardThumbnail(mediaLibrary, item, 320) }
    }
    // A tap goes through ItemClickAction, which receives selectionMode and the keys; a long press
    // goes through ItemSelectAction.
    Card(
        modifier = Modifier.combinedClickable(
            onClick = ItemClickAction(item, selectionMode, onOpenMedia, selectedKeys),
            onLongClick = ItemSelectAction(item, selectedKeys),
        ),
    ) {
        // A square box; thumbnails are centre-cropped to fill it.
        Box(Modifier.fillMaxWidth().aspectRatio(1f).background(MintSoft)) {
            thumbnail?.let {
                Image(
                    it.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            if (item.type == LibraryMediaType.Video) {
                Icon(
                    Icons.Default.PlayCircle,
                    contentDescription = "视频",
                    tint = Ink,
                    modifier = Modifier.align(Alignment.Center).size(36.dp),
                )
                Text(
                    formatDuration(item.durationMillis),
                    color = Ink,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp),
                )
            }
            // In selection mode every card shows the check icon. The tint and the spoken
            // description tell selected cards from unselected ones.
            if (selectionMode) {
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = if (selected) {
                        "已选择 ${item.displayName}"
                    } else {
                        "选择 ${item.displayName}"
                    },
                    tint = if (selected) MintDeep else Slate,
                    modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
                )
            }
        }
        Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                // Called as material3 Text by its full name, unlike the bare Text calls elsewhere
                // in this file, and limited to one line with an ellipsis for long names.
                androidx.compose.material3.Text(
                    item.displayName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = Ink,
                )
                Text(
                    formatCaptureTime(item.capturedAtMillis),
                    color = Slate,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Fills the field with the name before its last dot, so clip.mp4 becomes clip and
            // renameFile adds .mp4 back; a name without a dot is used whole. Setting the item
            // opens the edit card with this text.
            IconButton(onClick = {
                rename.value.value = item.displayName.substringBeforeLast('.')
                rename.item.value = item
            }) { Icon(Icons.Default.Edit, contentDescription = "重命名") }
        }
    }
}

/**
 * Whole seconds, truncated, and minutes are not folded into hours: 125400 ms gives 2:05, and
 * 3725000 ms gives 62:05.
 */
private fun formatDuration(millis: Long): String {
    val seconds = millis / 1_000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/** 今天 / 昨天 with the time, the day within this year, or the full date; 时间未知 without one. */
private fun formatCaptureTime(millis: Long): String {
    // Zero or negative times read as unknown.
    if (millis <= 0) return "时间未知"
    val then = Calendar.getInstance().apply { timeInMillis = millis }
    val today = Calendar.getInstance()
    // Calendar.add crosses the year boundary, so on 1 January yesterday is 31 December of the year
    // before, and sameDay's year check then matches it.
    val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    fun sameDay(a: Calendar, b: Calendar) =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    // Hours and minutes in 24-hour form, in the default time zone like the Calendars. Only the
    // today and yesterday labels use them.
    val time = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(millis))
    return when {
        sameDay(then, today) -> "今天 $time"
        sameDay(then, yesterday) -> "昨天 $time"
        // Within the current year the day is shown without the time. Calendar months start at 0,
        // hence the + 1.
        then.get(Calendar.YEAR) == today.get(Calendar.YEAR) ->
            "${then.get(Calendar.MONTH) + 1} 月 ${then.get(Calendar.DAY_OF_MONTH)} 日"
        else ->
            "${then.get(Calendar.YEAR)} 年 ${then.get(Calendar.MONTH) + 1} 月 ${then.get(Calendar.DAY_OF_MONTH)} 日"
    }
}

/*
 * Builds a button that submits a pending rename. A click clears renameItem, then launches a
 * coroutine in scope that renames the file on the IO dispatcher, writes a status message to
 * actionMessage and finally calls onRefresh. The button is enabled only while renameValue is not
 * blank.
 */
package com.jaltetra.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jaltetra.app.media.LibraryMediaItem
import com.jaltetra.app.media.MediaLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FileRenameButtonContent(
    private val scope: CoroutineScope,
    private val mediaLibrary: MediaLibrary,
    private val item: LibraryMediaItem,
    private val onRefresh: () -> Unit,
    private val renameValue: MutableState<String>,
    private val renameItem: MutableState<LibraryMediaItem?>,
    private val actionMessage: MutableState<String>,
    private val content: @Composable RowScope.() -> Unit,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                renameItem.value = null
                scope.launch {
                    // runCatching turns an exception from renameFile into a failure result. A
                    // failure shows the exception's message, or a fixed fallback when that message
                    // is null. A false result from renameFile gives a different message than true.
                    actionMessage.value = runCatching {
                        withContext(Dispatchers.IO) {
                            // renameValue is read when the coroutine runs, not at the moment of
                            // the click.
                            mediaLibrary.renameFile(item, renameValue.value)
                        }
                    }.fold(
                        onSuccess = { changed -> if (changed) "文件名称已更新" else "文件名称未更新" },
                        onFailure = { error -> error.message ?: "无法修改文件名称" },
                    )
                    // This runs after both success and failure, once the message is set.
                    onRefresh()
                }
            },
            enabled = renameValue.value.isNotBlank(),
            content = content,
        )
    }
}

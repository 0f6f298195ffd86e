/*
 * Deletes a list of library items on the IO dispatcher, stores a summary in actionMessage and then
 * calls onRefresh. invoke suspends, so it must be called from a coroutine.
 */
package com.jaltetra.app.ui

import androidx.compose.runtime.MutableState
import com.jaltetra.app.media.LibraryMediaItem
import com.jaltetra.app.media.MediaLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteItemsAction(
    private val onRefresh: () -> Unit,
    private val items: List<LibraryMediaItem>,
    private val mediaLibrary: MediaLibrary,
    private val actionMessage: MutableState<String>,
) {
    suspend operator fun invoke() {
        actionMessage.value = runCatching {
            withContext(Dispatchers.IO) {
                // count calls delete on each item in order and counts the true results. For
                // example, 3 of 5 deleted gives the "3/5" message. An exception stops the rest and
                // reports the error instead.
                items.count(mediaLibrary::delete)
            }
        }.fold(
            onSuccess = { deleted -> if (deleted == items.size) "已删除 $deleted 个文件" else "已删除 $deleted/${items.size} 个文件" },
            onFailure = { error -> error.message ?: "无法删除文件" },
        )
        onRefresh()
    }
}

/*
 * Handles a tap on a grid item. In selection mode it toggles the item's URI string in
 * selectedKeys; otherwise it opens the item.
 */
package com.jaltetra.app.ui

import androidx.compose.runtime.MutableState
import com.jaltetra.app.media.LibraryMediaItem

internal class ItemClickAction(
    private val item: LibraryMediaItem,
    val selectionMode: Boolean,
    private val onOpenMedia: (LibraryMediaItem) -> Unit,
    private val selectedKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Selection is keyed by URI string, so items with equal URIs share one entry.
        val key = item.uri.toString()
        if (selectionMode) {
            selectedKeys.value = if (key in selectedKeys.value) {
                selectedKeys.value - key
            } else {
                selectedKeys.value + key
            }
        } else {
            onOpenMedia(item)
        }
    }
}

/*
 * Adds the item's URI string to selectedKeys. Because it is a set, repeated calls leave it
 * unchanged.
 */
package com.jaltetra.app.ui

import androidx.compose.runtime.MutableState
import com.jaltetra.app.media.LibraryMediaItem

internal class ItemSelectAction(
    private val item: LibraryMediaItem,
    private val selectedKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedKeys.value = selectedKeys.value + item.uri.toString()
    }
}

/*
 * The files tab's filter: every item, photos only or videos only, each with its section and
 * empty-state titles.
 */
package com.jaltetra.app.ui

import com.jaltetra.app.media.LibraryMediaItem
import com.jaltetra.app.media.LibraryMediaType

internal enum class MediaFilter(
    private val title: String,
    private val empty: String,
    private val type: LibraryMediaType?,
) {
    Recent("最近项目", "还没有拍摄内容", null),
    Photos("照片", "还没有照片", LibraryMediaType.Photo),
    Videos("视频", "还没有视频", LibraryMediaType.Video);

    fun sectionTitle(): String = title

    fun emptyTitle(): String = empty

    fun apply(items: List<LibraryMediaItem>): List<LibraryMediaItem> =
        if (type == null) items else items.filter { it.type == type }
}

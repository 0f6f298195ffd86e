/*
 * Draws the body of the files screen from the library load state. While loading it shows a spinner
 * message, and on failure it shows the error text with a retry action that calls onRefresh. Once
 * loaded it shows a header row and then either an empty-state message or a grid of visibleItems.
 * Every input is fixed at construction and the BoxScope invoke operator renders it, so a caller
 * builds an instance and calls it inside a Box. The selectedKeys and filter MutableStates are read
 * here but owned by the caller.
 */
package com.jaltetra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jaltetra.app.media.LibraryMediaItem
import com.jaltetra.app.media.MediaLibrary
import com.jaltetra.app.ui.theme.Ink
import com.jaltetra.app.ui.theme.Slate

/**
 * The plain values are read once per instance, so changing them means building a new instance;
 * only selectedKeys and filter can change underneath it.
 */
internal class FilesScreenPullContent(
    private val libraryState: MediaLibraryState,
    private val onRefresh: () -> Unit,
    private val visibleItems: List<LibraryMediaItem>,
    private val onOpenCamera: () -> Unit,
    private val gridState: LazyGridState,
    private val mediaLibrary: MediaLibrary,
    private val selectedKeys: MutableState<Set<String>>,
    private val selectionMode: Boolean,
    private val onOpenMedia: (LibraryMediaItem) -> Unit,
    private val filter: MutableState<MediaFilter>
) {
    /**
     * Because this is an extension operator on BoxScope, it can only be invoked with a BoxScope
     * receiver, such as inside a Box content lambda.
     */
    @Composable
    operator fun BoxScope.invoke() {
        // Binding to a local lets the Failed branch reach message through a smart cast.
        when (val state = libraryState) {
            // Loading is matched by equality, while the other two states are matched by type.
            MediaLibraryState.Loading -> MediaLibraryMessage(
                icon = null,
                title = "正在整理文件",
                message = "正在读取 FRIENDKAM 拍摄的照片与视频",
                modifier = Modifier.fillMaxSize(),
                isLoading = true
            )

            is MediaLibraryState.Failed -> MediaLibraryMessage(
                icon = Icons.Default.ErrorOutline,
                title = "暂时无法读取文件",
                message = state.message,
                modifier = Modifier.fillMaxSize(),
                actionLabel = "重试",
                onAction = onRefresh
            )

            is MediaLibraryState.Loaded -> Column(modifier = Modifier.fillMaxSize()) {
                // The header shows the filter's section title on the left and the visible item
                // count on the right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = filter.value.sectionTitle(),
                        color = Ink,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The weighted spacer takes all leftover width, pushing the count to the end
                    // edge.
                    Spacer(Modifier.weight(1f))
                    Text(
                        "${visibleItems.size} 个项目",
                        color = Slate,
                        style = MaterialTheme.typography.bodyMedium // 次要描述文字样式
                    )
                }

                // This checks the filtered list, so a filter that matches nothing also shows this
                // message, and the weight makes it fill the height below the header.
                if (visibleItems.isEmpty()) {
                    MediaLibraryMessage(
                        icon = Icons.Default.PhotoLibrary,
                        title = filter.value.emptyTitle(),
                        message = "拍照或录像后，内容会自动保存在这里",
                        modifier = Modifier.weight(1f),
                        actionLabel = "前往相机",
                        onAction = onOpenCamera
                    )
                } else {
                    // Adaptive fits as many columns of at least 150dp as possible: a 360dp width
                    // minus 40dp padding leaves 320dp, and (320+12)/(150+12) gives 2 columns of
                    // 154dp each.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(150.dp),
                        modifier = Modifier.fillMaxSize(),
                        state = gridState,
                        contentPadding = PaddingValues(
                            start = 20.dp,
                            top = 0.dp,
                            end = 20.dp,
                            bottom = 24.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The URI string is the key, so scroll and item state follow an item when
                        // the list changes; duplicate URIs would break Compose's unique-key rule.
                        items(
                            count = visibleItems.size,
                            key = { index -> visibleItems[index].uri.toString() }
                        ) { index ->
                            FilesGridItem(
                                visibleItems = visibleItems,
                                mediaLibrary = mediaLibrary,
                                selectionMode = selectionMode,
                                selectedKeys = selectedKeys,
                                onOpenMedia = onOpenMedia,
                                index = index
                            )
                        }
                    }
                }
            }
        }
    }
}

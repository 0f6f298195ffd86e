/*
 * Enumerates the app's four tabs, each pairing a display label with a Material icon. Entries keep
 * declaration order, so reordering them changes the ordinal and the order of entries.
 */
package com.jaltetra.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class AppTab(
    val label: String,
    val icon: ImageVector
) {
    Camera("相机", Icons.Default.CameraAlt),
    Files("文件", Icons.Default.PhotoLibrary),
    Reports("报告", Icons.Default.Description),
    /**
     * The Settings entry shares its name with the Settings icon, but the icon is reached through
     * Icons.Default, so the names do not clash.
     */
    Settings("设置", Icons.Default.Settings)
}

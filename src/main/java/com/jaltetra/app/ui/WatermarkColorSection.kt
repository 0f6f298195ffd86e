/*
 * Renders one choice for each WatermarkColor entry in a single evenly spaced row, and marks the
 * entry equal to config.color as selected. Tapping an entry reports a copy of config with only the
 * color replaced, and the caller must store it.
 */
package com.jaltetra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jaltetra.app.media.WatermarkColor
import com.jaltetra.app.media.WatermarkConfig

@Composable
internal fun ColumnScope.WatermarkColorSection(
    config: WatermarkConfig,
    onConfigChanged: (WatermarkConfig) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Choices follow the enum's declaration order, so a new WatermarkColor entry appears here
        // automatically, in the same unwrapped row.
        WatermarkColor.entries.forEach { color ->
            WatermarkColorChoice(
                color = color,
                selected = config.color == color,
                onClick = { onConfigChanged(config.copy(color = color)) }
            )
        }
    }
}

/*
 * Renders the watermark type picker inside a column. It shows a heading, then two equal-width
 * choices that switch the config between Time and Custom mode, then an animated custom-text
 * editor. The section holds no state of its own: each choice calls onConfigChanged with a copy of
 * the current config that differs only in mode, so the caller must store that config and pass it
 * back for the selection to change. The draft text state, its validity flag and its length pass
 * straight through to WatermarkCustomSection.
 */
package com.jaltetra.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jaltetra.app.media.WatermarkConfig
import com.jaltetra.app.media.WatermarkMode
import com.jaltetra.app.ui.theme.Slate

@Composable
internal fun ColumnScope.WatermarkTypeSection(
    config: WatermarkConfig,
    onConfigChanged: (WatermarkConfig) -> Unit,
    customDraft: MutableState<String>,
    customInvalid: Boolean,
    customLength: Int
) {
    Text(
        text = "类型",
        style = MaterialTheme.typography.labelMedium,
        color = Slate,
        modifier = Modifier.padding(start = 18.dp, top = 16.dp, end = 18.dp)
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Tapping the choice that is already selected still emits a copy with the same mode,
        // because nothing here filters it out.
        WatermarkChoice(
            label = "时间",
            selected = config.mode == WatermarkMode.Time,
            modifier = Modifier.weight(1f),
            onClick = { onConfigChanged(config.copy(mode = WatermarkMode.Time)) }
        )
        WatermarkChoice(
            label = "自定义",
            selected = config.mode == WatermarkMode.Custom,
            modifier = Modifier.weight(1f),
            onClick = { onConfigChanged(config.copy(mode = WatermarkMode.Custom)) }
        )
    }
    // The custom text editor is only shown while the custom mode is selected
    AnimatedVisibility(visible = config.mode == WatermarkMode.Custom) {
        // This receives the same onConfigChanged, so custom-text edits and mode taps both reach
        // the caller through one callback.
        WatermarkCustomSection(
            customDraft = customDraft,
            onConfigChanged = onConfigChanged,
            config = config,
            customInvalid = customInvalid,
            customLength = customLength
        )
    }
}

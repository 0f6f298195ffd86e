/*
 * Draws the record control's inner mark in the theme's danger color. While recording it is an 18
 * dp square with 4 dp rounded corners; otherwise it is a 30 dp filled-circle icon.
 */
package com.jaltetra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.jaltetra.app.ui.theme.Danger

@Composable
internal fun RecordIndicator(recording: Boolean) {
    // Only the recording flag picks the shape, so callers must recompose with the new value to
    // switch marks.
    if (recording) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Danger),
        )
    } else {
        Icon(
            imageVector = Icons.Default.FiberManualRecord,
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = Danger,
        )
    }
}

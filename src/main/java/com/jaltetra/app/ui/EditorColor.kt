/*
 * Pairs a display name with a Compose Color, compared by value.
 */
package com.jaltetra.app.ui

import androidx.compose.ui.graphics.Color

internal data class EditorColor(
    val name: String,
    val value: Color
)

/*
 * Models annotations as a closed set of cases, so when-expressions over them can be exhaustive
 * without an else branch.
 */
package com.jaltetra.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal sealed interface FrozenAnnotation {
    data class Stroke(
        val points: List<Offset>,
        val color: Color
    ) : FrozenAnnotation

    data class TextLabel(
        val text: String,
        val position: Offset,
        val color: Color
    ) : FrozenAnnotation

    /**
     * Holds only the two endpoints; unlike the other cases, it carries no color.
     */
    data class Measurement(
        val start: Offset,
        val end: Offset
    ) : FrozenAnnotation
}

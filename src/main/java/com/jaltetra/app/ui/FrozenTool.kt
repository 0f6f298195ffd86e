/*
 * Lists the four editing modes for frozen annotations, matching FrozenAnnotation cases.
 */
package com.jaltetra.app.ui

internal enum class FrozenTool {
    Draw,
    Erase,
    Text,
    Measure
}

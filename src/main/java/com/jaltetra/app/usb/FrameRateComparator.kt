/*
 * Keeps the previous comparator's result and, only when it ties, ranks higher fps first. For
 * example, a 60 fps profile sorts before an otherwise equal 30 fps one.
 */
package com.jaltetra.app.usb

import com.jaltetra.app.media.VideoEncoderSelector

internal class FrameRateComparator(
    private val previous: Comparator<Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>>
) : Comparator<Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>> {
    override fun compare(
        a: Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>,
        b: Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>
    ): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
        b.first.fps,
        a.first.fps
    )
}

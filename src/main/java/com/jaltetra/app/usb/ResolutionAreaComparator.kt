/*
 * Keeps the previous comparator's result and, only on a tie, puts the larger pixel area first.
 * Area is computed as Long so large dimensions cannot overflow Int; for example, 4096×2160 gives
 * 8,847,360.
 */
package com.jaltetra.app.usb

import com.jaltetra.app.media.VideoEncoderSelector

internal class ResolutionAreaComparator(
    private val previous: Comparator<Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>>
) : Comparator<Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>> {
    override fun compare(
        a: Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>,
        b: Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>
    ): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
        b.first.width.toLong() * b.first.height,
        a.first.width.toLong() * a.first.height
    )
}

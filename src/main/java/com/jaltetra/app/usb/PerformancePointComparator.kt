/*
 * Sorts profile/encoder-selection pairs so that any pair with a selection whose
 * performancePointCovered is exactly true comes first. The arguments are swapped so that true
 * sorts before false; a null counts as not covered.
 */
package com.jaltetra.app.usb

import com.jaltetra.app.media.VideoEncoderSelector

internal class PerformancePointComparator :
    Comparator<Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>> {
    override fun compare(
        a: Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>,
        b: Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>
    ): Int = compareValues(
        b.second.any { it.performancePointCovered == true },
        a.second.any { it.performancePointCovered == true }
    )
}

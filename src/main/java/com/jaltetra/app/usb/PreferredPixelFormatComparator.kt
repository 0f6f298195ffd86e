/*
 * Keeps the previous comparator's result and, only when that is 0, puts profiles whose pixel
 * format matches the preview's current profile first. The swapped arguments make true rank above
 * false. currentProfile is read on every comparison, not captured once.
 */
package com.jaltetra.app.usb

import com.jaltetra.app.media.VideoEncoderSelector

internal class PreferredPixelFormatComparator(
    private val previous: Comparator<Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>>,
    private val preview: UsbProbeController.ActivePreview
) : Comparator<Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>> {
    override fun compare(
        a: Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>,
        b: Pair<UvcStreamProfile, List<VideoEncoderSelector.Selection>>
    ): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(
        b.first.pixelFormat == preview.currentProfile.pixelFormat,
        a.first.pixelFormat == preview.currentProfile.pixelFormat
    )
}

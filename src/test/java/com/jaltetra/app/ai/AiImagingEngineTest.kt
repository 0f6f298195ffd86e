/*
 * Pins AiImagingEngine's two gates at their boundaries: whether a precision stack may run for a
 * given mode, frame size and heap budget, and whether a ProPlus result is kept. For example, Pro
 * accepts 1280x960 but not one more row, ProPlus accepts 640x480 but not 800x600, and Off or a
 * zero width never passes.
 */
package com.jaltetra.app.ai

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AiImagingEngineTest {
    private val engine = AiImagingEngine(maximumHeapBytes = 512L * 1024 * 1024)

    @Test
    fun precisionStackGateChecksModeSizeAndHeap() {
        assertTrue(engine.supportsPrecisionStack(AiPhotoStackMode.Pro, 1280, 960))
        assertFalse(engine.supportsPrecisionStack(AiPhotoStackMode.Pro, 1280, 961))
        assertTrue(engine.supportsPrecisionStack(AiPhotoStackMode.ProPlus, 640, 480))
        assertFalse(engine.supportsPrecisionStack(AiPhotoStackMode.ProPlus, 800, 600))
        assertFalse(engine.supportsPrecisionStack(AiPhotoStackMode.Off, 320, 240))
        assertFalse(engine.supportsPrecisionStack(AiPhotoStackMode.Pro, 0, 240))
        // The same ProPlus 640x480 that passes at 512 MiB fails at 128 MiB, so the gate depends on
        // maximumHeapBytes.
        assertFalse(
            AiImagingEngine(maximumHeapBytes = 128L * 1024 * 1024)
                .supportsPrecisionStack(AiPhotoStackMode.ProPlus, 640, 480)
        )
    }

    @Test
    fun proPlusIsKeptOnlyWithinBudgetAndForProPlusOrContentFallbacks() {
        // Only mode, total and reason vary; the bytes and text are empty.
        fun result(mode: AiPhotoStackMode, total: Double?, reason: String?) =
            AiPhotoStackResult(ByteArray(0), ByteArray(0), "", mode, total, reason, 640, 480)
        // 5000.0 is kept but 5000.1 is not, so the limit is inclusive. A null total is not kept.
        assertTrue(engine.shouldKeepProPlus(result(AiPhotoStackMode.ProPlus, 5_000.0, null)))
        assertFalse(engine.shouldKeepProPlus(result(AiPhotoStackMode.ProPlus, 5_000.1, null)))
        assertFalse(engine.shouldKeepProPlus(result(AiPhotoStackMode.ProPlus, null, null)))
        // A Pro result is kept only for the coverage reason; "Timed out" with the same total is
        // not.
        assertTrue(
            engine.shouldKeepProPlus(
                result(AiPhotoStackMode.Pro, 1_200.0, "AI 2x reconstruction coverage is too low")
            )
        )
        assertFalse(engine.shouldKeepProPlus(result(AiPhotoStackMode.Pro, 1_200.0, "Timed out")))
    }
}

/*
 * Outcome of one stack capture: both JPEGs, the raw report and the fields parsed from it.
 */
package com.jaltetra.app.ai

data class AiPhotoStackResult(
    val fusedJpeg: ByteArray,
    val referenceJpeg: ByteArray,
    val report: String,
    val effectiveMode: AiPhotoStackMode,
    val totalMilliseconds: Double?,
    val fallbackReason: String?,
    val outputWidth: Int,
    val outputHeight: Int,
)

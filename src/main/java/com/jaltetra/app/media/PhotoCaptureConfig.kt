/*
 * Holds photo output settings; construction throws IllegalArgumentException unless jpegQuality is
 * 1 to 100.
 */
package com.jaltetra.app.media

/**
 * 拍照输出配置：JPEG 质量 + 空间插值
 */
data class PhotoCaptureConfig(
    val jpegQuality: Int = 92,
    val interpolation: SpatialInterpolationConfig = SpatialInterpolationConfig(),
) {
    init {
        require(jpegQuality in 1..100) { "JPEG quality must be between 1 and 100" }
    }
}

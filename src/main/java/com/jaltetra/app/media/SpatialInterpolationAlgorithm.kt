/*
 * Spatial interpolation algorithms, each with the integer passed to native code.
 */
package com.jaltetra.app.media

enum class SpatialInterpolationAlgorithm(val nativeValue: Int) {
    Disabled(0),
}

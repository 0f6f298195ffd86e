/*
 * Chooses between time and custom watermark text, each with a stored key.
 */
package com.jaltetra.app.media

enum class WatermarkMode(val persistedValue: String) {
    Time("time"),
    Custom("custom")
}

/*
 * Holds one UVC control's range, step, default and current value.
 */
package com.jaltetra.app.usb

data class UvcControlState(
    val id: Int,
    val key: String,
    val minimum: Int,
    val maximum: Int,
    val step: Int,
    val defaultValue: Int,
    val currentValue: Int,
)

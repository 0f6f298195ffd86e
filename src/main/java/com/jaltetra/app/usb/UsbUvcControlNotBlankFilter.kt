/*
 * Predicate that keeps a string only when it has at least one non-whitespace character.
 */
package com.jaltetra.app.usb

internal data object UsbUvcControlNotBlankFilter : (String) -> Boolean {
    override fun invoke(value: String): Boolean =
        value.isNotBlank()
}

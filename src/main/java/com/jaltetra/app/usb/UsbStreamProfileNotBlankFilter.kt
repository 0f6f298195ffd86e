/*
 * Predicate that accepts a string only when it contains at least one non-whitespace character.
 */
package com.jaltetra.app.usb

internal data object UsbStreamProfileNotBlankFilter : (String) -> Boolean {
    override fun invoke(value: String): Boolean =
        value.isNotBlank()
}

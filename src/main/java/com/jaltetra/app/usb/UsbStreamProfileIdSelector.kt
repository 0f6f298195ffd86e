/*
 * Function object that maps a UVC stream profile to its id string.
 */
package com.jaltetra.app.usb

internal data object UsbStreamProfileIdSelector : (UvcStreamProfile) -> String {
    override fun invoke(profile: UvcStreamProfile): String =
        profile.id
}

/*
 * Orders USB devices by comparing their deviceName strings in natural ascending lexicographic
 * order.
 */
package com.jaltetra.app.usb

import android.hardware.usb.UsbDevice

class UsbDeviceNameComparator : Comparator<UsbDevice> {
    override fun compare(a: UsbDevice, b: UsbDevice): Int =
        compareValues(a.deviceName, b.deviceName)
}

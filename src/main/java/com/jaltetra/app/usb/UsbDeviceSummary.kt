/*
 * Summarizes one attached USB device and derives two labels from its fields: a hex vendor:product
 * id and a model name.
 */
package com.jaltetra.app.usb

data class UsbDeviceSummary(
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val interfaceCount: Int,
    val productName: String? = null,
    val manufacturerName: String? = null
) {
    /**
     * Zero-padded uppercase hex, so vendorId 1133 and productId 2085 give "046D:0825".
     */
    val displayId = "%04X:%04X".format(vendorId, productId)

    // First non-blank label wins: product, then manufacturer, then a generic "USB camera" name.
    val modelDescription =
        productName?.trim()?.takeIf { it.isNotEmpty() }
            ?: manufacturerName?.trim()?.takeIf { it.isNotEmpty() }
            ?: "USB 摄像头 $displayId"
}

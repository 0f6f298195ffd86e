/*
 * True when a USB probe state is idle, device-available or error.
 */
package com.jaltetra.app

import com.jaltetra.app.usb.UsbProbeState

internal fun UsbProbeState.isInitialProbeResult(): Boolean =
    this is UsbProbeState.Idle ||
        this is UsbProbeState.DeviceAvailable ||
        this is UsbProbeState.Error

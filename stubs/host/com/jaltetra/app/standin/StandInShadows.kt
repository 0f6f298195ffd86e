/*
 * Stand-in for the parts of Android's USB and descriptor plumbing that Robolectric leaves out on
 * the app's real path: the system's USB permission dialog (requestPermission), the descriptor of
 * an opened USB device (UsbDeviceConnection.getFileDescriptor, which here is the stand-in camera's
 * device node), and, in StandInParcelFileDescriptorShadow.java, ParcelFileDescriptor's fromFd and
 * createPipe. robolectric.properties registers them.
 */
package com.jaltetra.app.standin

import android.app.PendingIntent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import java.io.File
import java.io.FileDescriptor
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

/** The system's USB permission dialog: a request waits until StandInCamera answers it. */
@Implements(UsbManager::class)
class StandInUsbManagerShadow : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        StandInCamera.permissionRequests += device to pendingIntent
    }
}

/** An opened USB device: its descriptor is that of the device node, as the kernel gives it. */
@Implements(UsbDeviceConnection::class)
class StandInUsbDeviceConnectionShadow : ShadowUsbDeviceConnection() {
    @RealObject
    private lateinit var connection: UsbDeviceConnection
    private var node: RandomAccessFile? = null
    private var nodeFile: File? = null

    @Implementation
    protected fun getFileDescriptor(): Int {
        val opened = node ?: run {
            val device = ReflectionHelpers.getField<UsbDevice>(connection, "mDevice")
            val file = StandInCamera.nodeFor(device.deviceName) ?: return -1
            RandomAccessFile(file, "rw").also {
                node = it
                nodeFile = file
                StandInCamera.openNodes += file
            }
        }
        return descriptorNumber(opened.fd)
    }

    @Implementation
    protected fun close() {
        node?.close()
        node = null
        nodeFile?.let { StandInCamera.openNodes -= it }
        nodeFile = null
    }
}

internal fun descriptorNumber(descriptor: FileDescriptor): Int =
    ReflectionHelpers.getField(descriptor, "fd")

/*
 * Stand-in for the Android host around the app: what the system and the user's hands would do with
 * a USB camera, and no more. The camera itself is the synthetic one of the native stand-in library
 * (stubs/native); its device node is a file here, which the library reads through the descriptor
 * the app opens. attach and detach plug it in and out with the system's broadcasts, pressButton
 * presses its capture button, answerPermission answers the USB permission dialog, and the other
 * helpers do what Robolectric leaves out: bind CameraNativeService, list an H.264 encoder, and make
 * the preview TextureView's surface available.
 */
package com.jaltetra.app.standin

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbConstants
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.jaltetra.app.usb.CameraNativeService
import java.io.File
import java.nio.file.Files
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers

object StandInCamera {
    const val DEVICE_NAME = "/dev/bus/usb/001/002"
    const val PRODUCT_NAME = "Stand-in UVC Endoscope"
    const val VENDOR_ID = 0x1D50
    const val PRODUCT_ID = 0x6108

    private val nodes = mutableMapOf<String, File>()
    internal val permissionRequests = mutableListOf<Pair<UsbDevice, PendingIntent>>()

    /** Nodes that an opened connection holds, from the app's worker threads. */
    internal val openNodes: MutableList<File> = Collections.synchronizedList(mutableListOf())

    internal fun nodeFor(deviceName: String): File? = nodes[deviceName]

    /** Whether the app holds the camera open, as the camera's activity light would show. */
    fun inUse(): Boolean = nodes[DEVICE_NAME]?.let { it in openNodes } == true

    /** Plugs the camera in: a new device node, the device listed by UsbManager, and the broadcast. */
    fun attach(context: Context, hasPermission: Boolean = false): UsbDevice {
        val node = Files.createTempFile("standin-usb-", ".node").toFile().apply { deleteOnExit() }
        nodes[DEVICE_NAME] = node
        val device = ReflectionHelpers.callConstructor(
            UsbDevice.Builder::class.java,
            ReflectionHelpers.ClassParameter.from(String::class.java, DEVICE_NAME),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, VENDOR_ID),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, PRODUCT_ID),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, UsbConstants.USB_CLASS_VIDEO),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 1),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ReflectionHelpers.ClassParameter.from(String::class.java, "Stand-in"),
            ReflectionHelpers.ClassParameter.from(String::class.java, PRODUCT_NAME),
            ReflectionHelpers.ClassParameter.from(String::class.java, "1.00"),
            ReflectionHelpers.ClassParameter.from(Array<android.hardware.usb.UsbConfiguration>::class.java, emptyArray()),
            ReflectionHelpers.ClassParameter.from(String::class.java, "STANDIN0001"),
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, true),
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String): String = "STANDIN0001"
        })
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, hasPermission)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        idle()
        return device
    }

    /**
     * Unplugs the camera in one fixed order: the system's detach broadcast reaches the app first,
     * then the node is removed, which the native library sees as the unplug. So whatever the native
     * side reports of the unplug, such as the disconnect probe's report, comes after the broadcast.
     */
    fun detach(context: Context) {
        val manager = usbManager(context)
        val device = manager.deviceList[DEVICE_NAME] ?: return
        shadowOf(manager).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        idle()
        nodes.remove(DEVICE_NAME)?.delete()
        idle()
    }

    /** One press of the camera's capture button. */
    fun pressButton() {
        checkNotNull(nodes[DEVICE_NAME]) { "the stand-in camera is not attached" }.appendBytes(byteArrayOf(1))
    }

    /** Answers the pending USB permission dialog as the user would, with the system's broadcast. */
    fun answerPermission(context: Context, grant: Boolean) {
        val (device, pendingIntent) = permissionRequests.removeFirstOrNull()
            ?: error("no USB permission request is pending")
        if (grant) usbManager(context).grantPermission(device)
        pendingIntent.send(
            context,
            0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant),
        )
        idle()
    }

    /** Answers the app's last runtime permission request as the system dialog would. */
    fun answerRuntimePermission(activity: Activity, grant: Boolean) {
        val request = checkNotNull(shadowOf(activity).lastRequestedPermission) { "no permission request is pending" }
        val permissions = request.requestedPermissions
        if (grant) shadowOf(activity.application).grantPermissions(*permissions)
        // The dialog is answered once: a later answer needs a new request, which the activity may
        // make again now, as the system's dispatch of the result allows.
        ReflectionHelpers.setField(shadowOf(activity), "lastRequestedPermission", null)
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        val results = IntArray(permissions.size) {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        activity.onRequestPermissionsResult(request.requestCode, permissions, results)
        idle()
    }

    /** Writes what the activity's window shows to a PNG file, as a screenshot would. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        var copied = false
        PixelCopy.request(activity.window, bitmap, { copied = it == PixelCopy.SUCCESS }, Handler(Looper.getMainLooper()))
        idle()
        if (!copied) view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Lets bindService reach CameraNativeService, as the system would start it. */
    fun registerCameraService(application: Application) {
        val intent = Intent(application, CameraNativeService::class.java)
        val binder = Robolectric.setupService(CameraNativeService::class.java).onBind(intent)
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            intent,
            ComponentName(application, CameraNativeService::class.java),
            binder,
        )
    }

    /** A software H.264 encoder taking planar YUV420, as a phone lists one. */
    fun addH264Encoder() {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        val level = MediaCodecInfo.CodecProfileLevel().apply {
            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
            this.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41
        }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(true)
            .setProfileLevels(arrayOf(level))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.avc.encoder")
                .setIsEncoder(true)
                .setIsSoftwareOnly(true)
                .setCapabilities(capabilities)
                .build()
        )
    }

    /**
     * Makes every preview TextureView's surface available, which Robolectric never does itself,
     * and reports one frame update, as the system does when the first frame reaches the texture.
     */
    fun makePreviewSurfaceAvailable(activity: Activity) {
        textureViews(activity.window.decorView).forEach { view ->
            val texture = SurfaceTexture(0).apply { setDefaultBufferSize(view.width, view.height) }
            ReflectionHelpers.setField(view, "mSurface", texture)
            view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
            view.surfaceTextureListener?.onSurfaceTextureUpdated(texture)
        }
        idle()
    }

    /** Forgets attached devices and pending dialogs between tests. */
    fun reset() {
        nodes.values.forEach(File::delete)
        nodes.clear()
        permissionRequests.clear()
    }

    private fun textureViews(view: View): List<TextureView> = when (view) {
        is TextureView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textureViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun usbManager(context: Context) = checkNotNull(context.getSystemService(UsbManager::class.java))

    private fun idle() = ShadowLooper.idleMainLooper()
}

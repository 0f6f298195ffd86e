package com.jaltetra.app.usb

import android.app.Application
import android.graphics.BitmapFactory
import android.hardware.usb.UsbManager
import android.media.MediaCodecInfo
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import com.jaltetra.app.standin.StandInCamera
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StandInCameraBackendTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = StandInCamera.reset()

    @Test
    fun localAndRemoteBackendsStreamCaptureAndRecordFromTheCamera() {
        val device = StandInCamera.attach(app, hasPermission = true)
        StandInCamera.registerCameraService(app)
        var remote: RemoteUsbNativeBackend? = null
        RemoteUsbNativeBackend.bind(app, onConnected = { remote = it }, onDisconnected = {})
        // The remote backend arrives through onConnected, which runs only when the main looper is
        // idled; without this, remote stays null and the checkNotNull below throws.
        ShadowLooper.idleMainLooper()

        for (backend in listOf(LocalUsbNativeBackend, checkNotNull(remote))) {
            val connection = checkNotNull(app.getSystemService(UsbManager::class.java)).openDevice(device)
            val handle = backend.startPreview(connection.fileDescriptor, 0, 0, 0, 0)
            assertTrue(backend.previewProfiles(handle).lines().contains("2\tMJPEG\t640\t480\t30"))
            assertTrue(backend.previewControls(handle).lines().contains("2\tbrightness\t-64\t64\t1\t0\t0"))
            assertTrue(backend.previewReport(handle).startsWith("MJPEG 640x480@30 · transfer callbacks"))

            val jpeg = backend.capturePreviewJpeg(handle, 90, 2_000, 0, 0, 0)
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
            // inJustDecodeBounds reads only the header, so this checks that the still matches the
            // 640x480 preview without decoding pixels.
            assertEquals(640 to 480, options.outWidth to options.outHeight)

            val video = File.createTempFile("recording", ".mp4")
            ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_WRITE).use { output ->
                backend.startPreviewRecording(
                    handle, output.fd, "c2.android.avc.encoder",
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, 4_000_000, 0, 0, 0, 0,
                    ByteArray(0), 0, 0, 0,
                )
            }
            // The pause lets frames reach the file before the stop, whose report must count
            // frames.
            Thread.sleep(300)
            assertTrue(backend.stopPreviewRecording(handle).contains(" · frames "))
            // The file must be non-empty and begin with 0xFF 0xD8, the JPEG start-of-image marker.
            assertTrue(video.length() > 0 && video.readBytes().take(2) == listOf(0xFF.toByte(), 0xD8.toByte()))

            assertTrue(backend.stopPreview(handle).startsWith("preview stopped"))
            connection.close()
        }
    }
}

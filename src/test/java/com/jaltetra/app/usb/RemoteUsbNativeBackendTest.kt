/*
 * Tests the client side of the camera service's capture call. bindService wraps the real
 * CameraNativeService binder in a Stub that forwards calls to it, except
 * capturePreviewRestorationPair, which returns a pipe holding an int count and then, per payload,
 * an int length and its bytes. RemoteUsbNativeBackend.bind receives this binder through
 * Robolectric's bind-service shadow, and the test reads the pipe back through the backend.
 */
package com.jaltetra.app.usb

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import com.jaltetra.app.camera.ipc.ICameraNativeService
import java.io.DataOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RemoteUsbNativeBackendTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** CameraNativeService's binder, answering captures with a pipe that holds [payloads] under [count]. */
    private fun bindService(count: Int, payloads: List<ByteArray>): RemoteUsbNativeBackend {
        val intent = Intent(app, CameraNativeService::class.java)
        val real = ICameraNativeService.Stub.asInterface(Robolectric.setupService(CameraNativeService::class.java).onBind(intent))
        // Kotlin delegation forwards the interface methods to the real binder. asBinder returns
        // this so the backend reaches the override.
        val service = object : ICameraNativeService.Stub(), ICameraNativeService by real {
            override fun asBinder() = this

            override fun capturePreviewRestorationPair(sessionHandle: Long, timeoutMilliseconds: Int): ParcelFileDescriptor {
                val pipe = ParcelFileDescriptor.createPipe()
                // use closes the write end before the read end is returned, so the reader hits end
                // of stream after the last payload. DataOutputStream writes big-endian ints.
                DataOutputStream(ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])).use { output ->
                    output.writeInt(count)
                    payloads.forEach { output.writeInt(it.size); output.write(it) }
                }
                return pipe[0]
            }
        }
        // Makes binding with this intent deliver the fake binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, CameraNativeService::class.java), service,
        )
        var backend: RemoteUsbNativeBackend? = null
        RemoteUsbNativeBackend.bind(app, onConnected = { backend = it }, onDisconnected = {})
        // Idling the main looper delivers the connection, so backend is set before checkNotNull.
        ShadowLooper.idleMainLooper()
        return checkNotNull(backend)
    }

    @Test
    fun readsCountPrefixedPayloadsAndRefusesACountPastSixteen() {
        // The empty payload checks that a zero length reads back as an empty array.
        val payloads = listOf(byteArrayOf(1, 2, 3), ByteArray(0), "report".toByteArray())
        val read = bindService(payloads.size, payloads).capturePreviewRestorationPair(1L, 100)
        assertEquals(3, read.size)
        payloads.zip(read).forEach { (expected, actual) -> assertArrayEquals(expected, actual) }

        // Seventeen payloads under a count of 17, one more than the 16 the test name allows. The
        // read must throw IllegalArgumentException naming the count.
        val tooMany = List(17) { byteArrayOf(it.toByte()) }
        val error = assertThrows(IllegalArgumentException::class.java) {
            bindService(17, tooMany).capturePreviewRestorationPair(1L, 100)
        }
        assertEquals("invalid camera payload count: 17", error.message)
    }
}

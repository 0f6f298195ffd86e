/*
 * The start: runs MainActivity under Robolectric as Android would start it, with the stand-in
 * camera attached and CameraNativeService bound, and writes a screenshot of the first screen to
 * target/screens/start.png. It does the host's part and nothing else. README names the command.
 */
package com.jaltetra.app.standin

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.jaltetra.app.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        StandInCamera.registerCameraService(app)
        StandInCamera.addH264Encoder()
        StandInCamera.attach(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The splash waits for the first probe result; the service connects on the main looper.
        repeat(20) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        StandInCamera.screenshot(activity, File("target/screens/start.png"))
    }
}

/*
 * Hosts the USB camera screen. It binds a native camera backend, creates a UsbProbeController once
 * that backend connects, and pushes the controller's states into probeState, which drives the
 * Compose UI. UI actions that need a runtime permission first launch a request, and the matching
 * launcher resumes the action when the user answers. The splash screen stays up until the first
 * probe result arrives or 700 ms pass. If the backend disconnects, the controller is torn down, an
 * error state is shown and binding is retried after 500 ms.
 */
package com.jaltetra.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.jaltetra.app.localization.AppLanguage
import com.jaltetra.app.ui.JalteTraApp
import com.jaltetra.app.ui.theme.JalteTraTheme
import com.jaltetra.app.usb.RemoteUsbNativeBackend
import com.jaltetra.app.usb.UsbProbeController
import com.jaltetra.app.usb.UsbProbeState
import com.jaltetra.app.usb.VideoRecordingState

class MainActivity : ComponentActivity() {
    private var nativeBackend: RemoteUsbNativeBackend? = null
    private var usbProbeController: UsbProbeController? = null
    private val probeState = mutableStateOf<UsbProbeState>(UsbProbeState.Idle)
    /**
     * Holds the frame to save while the storage permission dialog is open, because the launcher
     * callback receives only the grant result.
     */
    private var pendingEditedFreeze: Triple<ByteArray, Int, Int>? = null
    /**
     * Read by the splash keep-on-screen condition. Set either by the first qualifying controller
     * state or by a backend disconnect.
     */
    private var initialUsbProbeComplete = false
    /**
     * Checked by the backend and controller callbacks so that any that arrive after onDestroy do
     * nothing.
     */
    private var destroyed = false
    /**
     * Stays Long.MAX_VALUE until onCreate sets a real deadline.
     */
    private var splashDeadlineUptimeMillis = Long.MAX_VALUE

    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                usbProbeController?.connectFirstVideoDevice()
            } else {
                usbProbeController?.cameraPermissionDenied()
            }
        }

    private val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // A denial does nothing; the photo is only taken once the permission is granted.
                usbProbeController?.capturePhoto()
            }
        }

    private val editedFreezeStoragePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val frame = pendingEditedFreeze
            pendingEditedFreeze = null
            if (granted && frame != null) {
                usbProbeController?.saveEditedFreeze(frame.first, frame.second, frame.third)
            }
        }

    private val videoStoragePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // Goes back through toggleVideoRecording instead of the controller, so the
                // recording state and the remaining permission checks are evaluated again.
                toggleVideoRecording()
            }
        }

    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Recording is toggled whatever the result, so refusing notifications never blocks
            // recording.
            usbProbeController?.toggleVideoRecording()
        }

    override fun attachBaseContext(newBase: Context) {
        // The activity's resources come from the context returned by AppLanguage.wrap.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        // For example, an uptime of 10_000 gives a deadline of 10_700, after which the splash
        // hides even if no probe result has arrived.
        splashDeadlineUptimeMillis = SystemClock.uptimeMillis() + STARTUP_PROBE_SPLASH_TIMEOUT_MILLISECONDS
        // The splash stays only while both hold: no initial probe result yet and the deadline not
        // reached.
        splashScreen.setKeepOnScreenCondition {
            !initialUsbProbeComplete && SystemClock.uptimeMillis() < splashDeadlineUptimeMillis
        }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Sets probeState to Searching before setContent, so the first composition already shows
        // the searching state.
        bindCameraBackend()
        setContent {
            JalteTraTheme(false) {
                val state = probeState.value
                // Developer tools are offered only when the app is built debuggable.
                val developerToolsEnabled = applicationInfo.flags and
                    ApplicationInfo.FLAG_DEBUGGABLE != 0
                JalteTraApp(
                    state = state,
                    onConnectUsb = ::connectUsb,
                    developerToolsEnabled = developerToolsEnabled,
                    onRefreshDeviceQuirks = { usbProbeController?.startDisconnectProbe() },
                    onClosePreview = { usbProbeController?.closePreview() },
                    onPreviewSurfaceChanged = { surface ->
                        usbProbeController?.setPreviewSurface(surface)
                    },
                    onCapturePhoto = ::takePhoto,
                    onToggleVideoRecording = ::toggleVideoRecording,
                    onToggleFreezeFrame = { usbProbeController?.toggleFreezeFrame() },
                    onSaveEditedFreeze = ::saveEditedFreeze,
                    onTogglePreviewEnhancement = { usbProbeController?.togglePreviewEnhancement() },
                    onSelectAiPhotoStackMode = { mode ->
                        usbProbeController?.setAiPhotoStackMode(mode)
                    },
                    onSetPreviewControl = { id, value ->
                        usbProbeController?.setPreviewControl(id, value)
                    },
                    onSwitchPreviewProfile = { profile ->
                        usbProbeController?.switchPreviewProfile(profile)
                    }
                )
            }
        }
    }

    override fun onDestroy() {
        // Both fields are nulled before anything is closed, so late callbacks that compare against
        // them fail their checks and return.
        destroyed = true
        val controller = usbProbeController
        val backend = nativeBackend
        usbProbeController = null
        nativeBackend = null
        // When both exist, the backend's close is handed to controller.close rather than called
        // here, so the controller decides when the backend closes.
        if (controller != null && backend != null) {
            controller.close(backend::close)
        } else {
            controller?.close()
            backend?.close()
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the USB state each time the activity resumes.
        usbProbeController?.reconcileUsbState()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent lets the attach check in bindCameraBackend's onConnected see the
        // latest intent, not the launching one.
        setIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            usbProbeController?.handleUsbDeviceAttached(intent)
        }
    }

    private fun connectUsb() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            usbProbeController?.connectFirstVideoDevice()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun takePhoto() {
        // Storage permission is requested only on API 28 and below; newer versions capture
        // straight away.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            usbProbeController?.capturePhoto()
        }
    }

    private fun saveEditedFreeze(jpeg: ByteArray, width: Int, height: Int) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Kept until editedFreezeStoragePermissionLauncher returns, which then saves or drops
            // it.
            pendingEditedFreeze = Triple(jpeg, width, height)
            editedFreezeStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            usbProbeController?.saveEditedFreeze(jpeg, width, height)
        }
    }

    private fun toggleVideoRecording() {
        // Counts as recording only in a Previewing state whose video state is Recording; every
        // other state is treated as not recording.
        val recording = (probeState.value as? UsbProbeState.Previewing)
            ?.videoRecordingState is VideoRecordingState.Recording
        // Both permission branches apply only when starting a recording, so stopping never waits
        // on a dialog.
        if (
            !recording &&
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            videoStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else if (
            !recording &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // On API 33 and later, notification permission is asked for before recording starts,
            // and notificationPermissionLauncher then toggles recording.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            usbProbeController?.toggleVideoRecording()
        }
    }

    private fun bindCameraBackend() {
        // Makes a repeated call, such as the delayed rebind, do nothing if the activity is
        // destroyed or a backend is already bound.
        if (destroyed || nativeBackend != null) return
        probeState.value = UsbProbeState.Searching
        // Declared lateinit so the callbacks can test whether this binding is still the current
        // nativeBackend.
        lateinit var binding: RemoteUsbNativeBackend
        binding = RemoteUsbNativeBackend.bind(
            context = this,
            onConnected = { backend ->
                if (destroyed || nativeBackend != binding) return@bind
                lateinit var controller: UsbProbeController
                controller = UsbProbeController(
                    context = this,
                    nativeBackend = backend,
                    onStateChanged = { state ->
                        if (!destroyed && usbProbeController == controller) {
                            // isInitialProbeResult decides which state ends the splash wait. Only
                            // the current controller's states reach the UI; those from a replaced
                            // controller are dropped.
                            if (state.isInitialProbeResult()) initialUsbProbeComplete = true
                            probeState.value = state
                        }
                    }
                )
                usbProbeController = controller
                controller.start()
                if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                    // Passes on a device attach if that is what launched the activity, since
                    // onNewIntent only covers later ones.
                    controller.handleUsbDeviceAttached(intent)
                }
            },
            onDisconnected = {
                if (destroyed || nativeBackend != binding) return@bind
                usbProbeController?.close()
                usbProbeController = null
                binding.close()
                nativeBackend = null
                initialUsbProbeComplete = true
                probeState.value = UsbProbeState.Error(
                    "\u6444\u50cf\u5934\u670d\u52a1\u5df2\u91cd\u65b0\u542f\u52a8\u3002",
                    "\u8bf7\u7a0d\u5019\uff0c\u5e94\u7528\u6b63\u5728\u6062\u590d USB \u6444\u50cf\u5934\u8fde\u63a5\u3002"
                )
                window.decorView.postDelayed({
                    // Rebinding runs 500 ms later; bindCameraBackend's own guard stops it after
                    // destroy or if a backend is already bound.
                    bindCameraBackend()
                }, CAMERA_REBIND_DELAY_MILLISECONDS)
            }
        )
        // The callbacks compare against this field, so once it is replaced or cleared the old
        // binding's callbacks return early.
        nativeBackend = binding
    }

    companion object {
        /**
         * Delay before rebinding after the backend disconnects.
         */
        private const val CAMERA_REBIND_DELAY_MILLISECONDS = 500L
        /**
         * Longest the splash waits for the first probe result.
         */
        private const val STARTUP_PROBE_SPLASH_TIMEOUT_MILLISECONDS = 700L
    }
}

/**
 * True when a USB probe state is idle, device-available or error.
 */
internal fun UsbProbeState.isInitialProbeResult(): Boolean =
    this is UsbProbeState.Idle ||
        this is UsbProbeState.DeviceAvailable ||
        this is UsbProbeState.Error

/*
 * Drives the camera tab end to end through AppHost, with StandInCamera in place of real hardware.
 * Each test launches the app, usually with a camera attached, waits for on-screen text, taps
 * controls and checks side effects in Robolectric's shadows and the media store. Steps that need
 * time to pass, such as the service rebind, the recording clock and enhancement, call host.advance
 * explicitly. tearDown closes the host after every test.
 */
package com.jaltetra.app.ui

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import com.jaltetra.app.AppHost
import com.jaltetra.app.media.RecordingForegroundService
import com.jaltetra.app.standin.StandInCamera
import com.jaltetra.app.usb.CameraNativeService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new test instance per test, so each test gets its own host.
     */
    private val host = AppHost(compose)

    @After
    fun tearDown() = host.close()

    @Test
    fun startsOnTheCameraTabAndRebindsAfterTheServiceDies() {
        host.launch()
        host.awaitText("已发现 UVC 摄像头")
        host.awaitText("1D50:6108")
        // single() fails unless exactly one connection to the camera service is bound.
        val connection = shadowOf(host.app).boundServiceConnections.single()
        // Reports the service as disconnected. The app must show its restart message and, after
        // 500 ms of advanced time, list the camera again.
        connection.onServiceDisconnected(ComponentName(host.app, CameraNativeService::class.java))
        host.awaitText("摄像头服务已重新启动。")
        host.advance(500)
        host.awaitText("已发现 UVC 摄像头")
    }

    @Test
    fun detectFollowsAttachAndDetach() {
        // Launching without a camera starts detection in the waiting state; attach and detach then
        // move it both ways.
        host.launch(attach = false)
        host.awaitText("等待连接")
        StandInCamera.attach(host.app)
        host.awaitText(StandInCamera.PRODUCT_NAME)
        StandInCamera.detach(host.app)
        host.awaitText("等待连接")
    }

    @Test
    fun connectShowsEachRefusal() {
        host.launch()
        host.awaitText("打开预览")
        // Refusals are checked in order: the runtime camera permission denied, then USB access
        // denied, then no camera found after detaching.
        host.tap("打开预览")
        StandInCamera.answerRuntimePermission(host.activity(), grant = false)
        host.awaitText("尚未获得相机权限。")
        host.tap("重新检测")
        StandInCamera.answerRuntimePermission(host.activity(), grant = true)
        // Once the runtime permission is granted, the flow waits for the system's USB permission
        // answer.
        host.awaitText("等待系统授权")
        StandInCamera.answerPermission(host.app, grant = false)
        host.awaitText("尚未获得 USB 设备访问权限。")
        // Detaching before retrying makes the connect attempt find no USB camera.
        StandInCamera.detach(host.app)
        host.tap("连接设备")
        host.awaitText("没有检测到 USB 摄像头。")
    }

    @Test
    fun livePreviewKeepsTheScreenOnGoesFullScreenAndCloses() {
        host.launch()
        host.openPreview()
        host.awaitText("MJPEG 640×480 · 30 fps")
        // Waits until no node shows that text.
        host.await { compose.onAllNodesWithTextCount("正在显示摄像头画面") == 0 }
        // The compose view is the first child of android.R.id.content, and its first child is the
        // view whose keepScreenOn flag is checked: true while the preview is open, false after it
        // closes.
        val composeView = host.activity().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val content = (composeView as android.view.ViewGroup).getChildAt(0)
        assertTrue(content.keepScreenOn)
        host.tap("全屏显示")
        host.awaitText("退出全屏")
        host.tap("关闭预览")
        host.awaitText("已发现 UVC 摄像头")
        assertEquals(false, content.keepScreenOn)
    }

    @Test
    fun switchesStreamProfile() {
        host.launch()
        host.openPreview()
        // Opens the profile menu, picks the YUYV entry, then opens the menu again to find the
        // chosen label.
        host.tap("视频规格")
        host.tap("YUYV 320×240 · 30 fps")
        host.tap("视频规格")
        host.awaitText("YUYV 320×240 · 30 fps")
    }

    @Test
    fun photoFromTheScreenAndTheHardwareButtonIsSavedToTheAlbum() {
        host.launch()
        host.openPreview()
        host.tap("拍照")
        host.awaitText("已保存到相册")
        assertEquals(1, host.albumFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size)
        StandInCamera.pressButton()
        host.advance(100)
        host.await { host.albumFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size == 2 }
        // The reports tab offers the new photos once the preview has closed.
        host.tap("关闭预览")
        host.tap("报告")
        host.awaitText("检测报告")
        host.reveal("从 FRIENDKAM 图片库选择")
        host.tap("从 FRIENDKAM 图片库选择")
        // The picker must list the name the media store query returns first.
        host.awaitText(host.albumFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).first())
    }

    @Test
    fun aiProStackSavesAFusedPhoto() {
        host.launch()
        host.openPreview()
        // Choosing the multi-frame mode before the shutter still saves exactly one photo, with its
        // own confirmation text.
        host.tap("AI 多帧精融 Pro")
        host.tap("拍照")
        host.awaitText("AI 精融照片已保存")
        assertEquals(1, host.albumFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size)
    }

    @Test
    fun videoRecordsShowsElapsedTimeAndIsPublished() {
        host.launch()
        // The notification permission is granted before recording starts.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        host.openPreview()
        host.tap("开始录像")
        host.awaitText("停止录像")
        // Drains every started-service intent into class names; the recording service must be
        // among them.
        val started = generateSequence { shadowOf(host.app).nextStartedService }.map { it.component?.className }
        assertTrue(RecordingForegroundService::class.java.name in started.toList())
        // A separate service instance is created and started here to read the foreground
        // notification it posts.
        val service = Robolectric.buildService(RecordingForegroundService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("FRIENDKAM 正在录像", notification.extras.getString(Notification.EXTRA_TITLE))
        // After 2 000 ms of advanced time the elapsed clock must read 00:01.
        host.advance(2_000)
        host.awaitText("00:01")
        host.tap("停止录像")
        host.awaitText("录像已保存到相册")
        val videos = host.albumFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        assertEquals(1, videos.size)
        assertTrue(videos.single().matches(Regex("FRIENDKAM_.*\\.mp4")))
    }

    @Test
    fun enhancementTogglesAndIsRefusedAboveVga() {
        host.launch()
        host.openPreview()
        // Enhancement is switched on and off at the default profile first. After switching to
        // 1280×960, switching it on is refused with a message about the 640×480 limit.
        host.tap("开启画质增强")
        host.awaitText("关闭画质增强")
        host.advance(1_000)
        host.awaitText("画质增强中")
        host.tap("关闭画质增强")
        host.awaitText("开启画质增强")
        host.tap("视频规格")
        host.tap("MJPEG 1280×960 · 30 fps")
        host.tap("视频规格")
        host.awaitText("MJPEG 1280×960 · 30 fps")
        host.tap("开启画质增强")
        host.awaitText("画质增强支持 640×480 及以下分辨率，请先切换规格。")
    }

    @Test
    fun controlSliderWritesTheDeviceValue() {
        host.launch()
        host.openPreview()
        host.tap("设备参数")
        host.awaitText("亮度")
        // Sets the brightness slider to 20 through the SetProgress semantics action; the shown
        // value must follow.
        compose.onNodeWithContentDescription("brightness").performSemanticsAction(SemanticsActions.SetProgress) { it(20f) }
        host.awaitText("20")
    }

    @Test
    fun developerDisconnectProbeReportsTheUnplug() {
        // The debuggable flag is set before launch, and the test then taps the developer probe.
        host.app.applicationInfo.flags = host.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        host.launch(attach = false)
        StandInCamera.attach(host.app, hasPermission = true)
        host.tap("测试传输中拔出")
        host.awaitText("正在打开预览")
        // Unplugged during the transfer: once the probe holds the camera open.
        host.await { StandInCamera.inUse() }
        // Detaching only after inUse() is true makes the unplug happen while the camera is held
        // open. The error text must then appear in exactly one node.
        StandInCamera.detach(host.app)
        host.awaitText("设备已连接")
        host.await { compose.onAllNodesWithTextCount("device node removed", substring = true) == 1 }
    }
}

/**
 * Counts matching nodes in the merged tree. Used in waits, where 0 means the text is gone.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String, substring: Boolean = false) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = substring)).fetchSemanticsNodes().size

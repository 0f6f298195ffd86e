package com.jaltetra.app

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.core.content.FileProvider
import com.jaltetra.app.localization.AppLanguage
import com.jaltetra.app.localization.AppLanguagePreference
import com.jaltetra.app.media.JalteTraMediaAlbum
import com.jaltetra.app.media.PhotoStore
import com.jaltetra.app.media.SavedPhoto
import java.io.ByteArrayOutputStream
import com.jaltetra.app.standin.StandInCamera
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** Starts MainActivity with the stand-in host around it and drives it as a user would. */
class AppHost(private val compose: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    fun launch(attach: Boolean = true): AppHost {
        // A new app process on a phone; Robolectric keeps FileProvider's static path cache, which
        // still names the previous test's data directory.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        org.robolectric.shadows.ShadowLog.stream = System.out
        AppLanguage.setPreference(app, AppLanguagePreference.SimplifiedChinese)
        StandInCamera.registerCameraService(app)
        StandInCamera.addH264Encoder()
        if (attach) StandInCamera.attach(app)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return this
    }

    fun activity(): MainActivity {
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        return activity
    }

    fun await(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(20)
        }
        error("condition not met in $timeoutMillis ms; screen:\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }

    fun awaitText(text: String, timeoutMillis: Long = 10_000) =
        await(timeoutMillis) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun awaitDescription(description: String) =
        await { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the screen's first scrollable container to the node with this text or description. */
    fun reveal(text: String) {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text).or(hasContentDescription(text)))
        compose.waitForIdle()
    }

    fun tap(text: String): SemanticsNodeInteraction =
        compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()

    /** From the camera tab to the live preview: the camera and USB permission dialogs are granted. */
    fun openPreview() {
        awaitText("打开预览")
        tap("打开预览")
        StandInCamera.answerRuntimePermission(activity(), grant = true)
        StandInCamera.answerPermission(app, grant = true)
        awaitText("正在显示摄像头画面")
        StandInCamera.makePreviewSurfaceAvailable(activity())
    }

    /** A photo saved into the album as the camera would save it, a few milliseconds apart from the next. */
    fun albumPhoto(): SavedPhoto = PhotoStore(app).saveJpeg(
        ByteArrayOutputStream().also {
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray(),
        120,
        90,
    ).also { Thread.sleep(5) }

    /** Display names of the published photos or videos in the FRIENDKAM album. */
    fun albumFiles(collection: Uri): List<String> =
        checkNotNull(
            app.contentResolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.IS_PENDING} = 0 AND " +
                    "${MediaStore.MediaColumns.MIME_TYPE} LIKE ?",
                arrayOf(JalteTraMediaAlbum.relativePath, if (collection.toString().contains("video")) "video/%" else "image/%"),
                null,
            )
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /** Lets the main looper's delayed work (stats ticks, trigger polls) run, as time passing would. */
    fun advance(millis: Long) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)
        compose.waitForIdle()
    }

    fun close() {
        scenario.close()
        // The destroyed activity stops the preview, closes the USB connection and unbinds the
        // camera service on its worker thread; that work ends here, not in the next test.
        await { shadowOf(app).boundServiceConnections.isEmpty() }
        StandInCamera.reset()
    }
}

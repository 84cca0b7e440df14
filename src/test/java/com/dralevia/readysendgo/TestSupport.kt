package com.dralevia.readysendgo

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralevia.readysendgo.data.AppData
import com.dralevia.readysendgo.data.Repo
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Runs before the activity starts: Robolectric keeps the Repo object between tests, so it is made
 * to load afresh from this test's files; WorkManager runs its work at once; notices are allowed.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        Repo::class.java.getDeclaredField("file").apply { isAccessible = true }.set(Repo, null)
        @Suppress("UNCHECKED_CAST")
        (Repo::class.java.getDeclaredField("state").apply { isAccessible = true }.get(Repo)
            as MutableStateFlow<AppData>).value = AppData()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/** MainActivity started as a person opens it, after [FreshApp]. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun startsFresh(ui: TestRule): RuleChain = RuleChain.outerRule(FreshApp()).around(ui)

fun AppRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

fun AppRule.click(text: String) = onNodeWithText(text).performClick()

/** Saves what the activity's window shows as target/screens/NAME.png. */
fun saveScreen(activity: Activity, name: String) {
    val v = activity.window.decorView
    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(bmp))
    File("target/screens").mkdirs()
    File("target/screens/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** Waits up to 20 s for work on other threads, running what they hand to the main thread. */
fun waitFor(condition: () -> Boolean) {
    val until = System.nanoTime() + 20_000_000_000L
    while (!condition() && System.nanoTime() < until) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

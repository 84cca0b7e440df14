/*
 * Launches MainActivity on a fixed 411 by 891 dp screen with native graphics, so the rendered
 * screens can be saved. It checks the methods and notification channels present at start, then
 * walks the four tabs.
 */
package com.dralevia.readysendgo

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dralevia.readysendgo.data.MethodType
import com.dralevia.readysendgo.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app as a person opens it: each tab in turn, its screen saved under target/screens. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    private val ui = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startsFresh(ui)

    @Test
    fun startsWithDataChannelsAndFourTabs() {
        // Every MethodType has a stored method at start; comparing sets ignores order and
        // duplicates.
        assertEquals(MethodType.entries.toSet(), Repo.data.value.methods.map { it.type }.toSet())
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.map { it.id }
        // Exactly these three channel ids exist, no more and no fewer.
        assertEquals(setOf("ready", "status", "work"), channels.toSet())
        listOf(
            "Messages" to "Scheduled messages", "Send Methods" to "How messages go out",
            "History" to "What was sent", "More" to "Settings and backup",
        ).forEach { (tab, title) ->
            ui.onNodeWithText(tab).performClick()
            ui.onNodeWithText(title).assertIsDisplayed()
            // The file name is the tab label with spaces turned into dashes, so "Send Methods" is
            // saved as Send-Methods.
            saveScreen(ui.activity, tab.replace(' ', '-'))
        }
    }
}

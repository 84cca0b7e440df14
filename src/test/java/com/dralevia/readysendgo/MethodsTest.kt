/*
 * Drives the Send Methods tab of MainActivity, which is opened before each test, and checks the
 * stored Method afterwards. A card's controls are found by a text that shares a parent with the
 * method's name, so a switch or button is told apart by the name beside it. The permission and
 * test-send flows are stepped by hand. The permission result is fed back to the activity, and the
 * test send is awaited before history is read.
 */
package com.dralevia.readysendgo

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dralevia.readysendgo.data.MethodType
import com.dralevia.readysendgo.data.Repo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Send Methods tab and the method editor, from the app's start. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class MethodsTest {
    private val ui = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startsFresh(ui)

    /**
     * Matches a node with the text what whose siblings include the name. This works only while
     * both are children of the same parent in the card.
     */
    private fun onCard(name: String, what: String) = ui.onNode(hasText(what) and hasAnySibling(hasText(name)))
    private fun switchOf(name: String) = ui.onNode(isToggleable() and hasAnySibling(hasText(name)))

    @Before
    fun openTab() {
        ui.click("Send Methods")
    }

    @Test
    fun switchingOnAnUnsetEmailOpensItsSetUpAndSavingSwitchesItOn() {
        // Switching on an email method that has no settings opens its editor instead of turning it
        // on.
        switchOf("Email").performClick()
        ui.onNodeWithText("Email (SMTP)").assertIsDisplayed()
        // The Gmail preset fills host, port and security, checked below as smtp.gmail.com, 465 and
        // ssl.
        ui.click("Gmail")
        ui.field("User name").performTextInput("me")
        ui.field("Password").performTextInput("secret")
        ui.field("From address").performTextInput("me@example.com")
        ui.click("Save")
        val m = Repo.method("email-1")!!
        // Saving a full set of fields makes the method configured and switches it on.
        assertTrue(m.isConfigured && m.enabled)
        assertEquals(listOf("smtp.gmail.com", "465", "ssl"), listOf(m.cfg("host"), m.cfg("port"), m.cfg("security")))
        onCard("Email", "Sends by itself").assertIsDisplayed()
    }

    @Test
    fun automaticSmsAsksForThePermissionAndTheGrantSwitchesItOn() {
        // Declares telephony present before the SMS switch is pressed.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        switchOf("Text message (SMS)").performClick()
        val asked = shadowOf(ui.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.SEND_SMS), asked.requestedPermissions.toList())
        // Until the grant comes back, the method stays off.
        assertFalse(Repo.method("sms-1")!!.enabled)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // The permission is granted on the shadow app first. The result is then handed to the
        // activity's callback with the request code it asked with.
        @Suppress("DEPRECATION")
        ui.activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        ui.waitForIdle()
        assertTrue(Repo.method("sms-1")!!.enabled)
        onCard("Text message (SMS)", "Sends by itself").assertIsDisplayed()
    }

    @Test
    fun aTestSendIsRecordedInHistory() {
        onCard("Notify on this device", "Test").performClick()
        ui.click("Send test")
        // The history entry is added after the click returns, so the test waits for it before
        // reading.
        waitFor { Repo.data.value.history.isNotEmpty() }
        val h = Repo.data.value.history.single()
        assertTrue(h.ok)
        assertEquals("Test: Notify on this device", h.title)
        // The toast comes after the history entry, so the UI is allowed to settle before the toast
        // is read.
        ui.waitForIdle()
        assertEquals("Done: Shown on this device", ShadowToast.getTextOfLatestToast())
        ui.click("History")
        ui.onNodeWithText("Test: Notify on this device").assertIsDisplayed()
    }

    @Test
    fun aMethodIsAddedThenDeleted() {
        ui.onNodeWithContentDescription("Add a send method").performClick()
        // The type to add is chosen by clicking its label.
        ui.click(MethodType.WEBHOOK.label)
        ui.field("Webhook address (https://…)").performTextInput("https://hooks.example/1")
        ui.click("Save")
        val added = Repo.data.value.methods.last()
        assertEquals(MethodType.WEBHOOK to "https://hooks.example/1", added.type to added.cfg("url"))
        // The count is the 9 default methods plus the added webhook.
        assertEquals(10, Repo.data.value.methods.size)
        // Only the new webhook's card has its label beside Edit, so this click opens that editor.
        onCard(MethodType.WEBHOOK.label, "Edit").performClick()
        ui.click("Delete")
        assertNull(Repo.method(added.id))
        assertEquals(9, Repo.data.value.methods.size)
    }
}

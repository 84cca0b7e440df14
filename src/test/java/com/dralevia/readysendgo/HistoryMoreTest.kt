/*
 * Drives the History and More tabs of MainActivity through clicks, then checks the results in Repo
 * and in the latest toast. Data is seeded through Repo inside runOnIdle, so the change happens on
 * the UI thread while Compose is idle. File pickers are answered by taking the started
 * activity-for-result from the Robolectric shadow and feeding back a file Uri.
 */
package com.dralevia.readysendgo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dralevia.readysendgo.data.HistoryItem
import com.dralevia.readysendgo.data.Repo
import com.dralevia.readysendgo.data.Schedule
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The History and More tabs, from the app's start. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class HistoryMoreTest {
    private val ui = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startsFresh(ui)

    /**
     * Adds a failed email entry that carries its message, subject and method id. The History card
     * shows it as Failed, and Copy carries these values into the editor.
     */
    private fun addLunch() = ui.runOnIdle {
        Repo.addHistory(
            HistoryItem(
                System.currentTimeMillis(), "Lunch", "Email", "sam@example.com", false,
                "Could not reach the mail server: timeout", methodId = "email-1",
                message = "Lunch at noon?", subject = "Lunch"
            )
        )
    }

    /** Answers the picker the screen opened with this file. */
    private fun pick(file: File) {
        // Takes the next activity started for a result, which must be the picker the screen just
        // opened.
        val asked = shadowOf(ui.activity).nextStartedActivityForResult
        shadowOf(ui.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Lets Compose handle the returned Uri before the caller checks the outcome.
        ui.waitForIdle()
    }

    @Test
    fun anEntryShowsItsStatusAndCopyOpensANewMessageFromIt() {
        addLunch()
        ui.click("History")
        ui.onNodeWithText("Failed").assertIsDisplayed()
        ui.onNodeWithText("Email to sam@example.com").assertIsDisplayed()
        ui.click("Copy")
        ui.onNodeWithText("New message").assertIsDisplayed()
        ui.field("Message").assert(hasText("Lunch at noon?"))
        ui.field("Email address").assert(hasText("sam@example.com"))
        ui.field("Subject").assert(hasText("Lunch"))
        ui.click("Save")
        // single() also proves that Save stored exactly one schedule.
        val copy = Repo.data.value.schedules.single()
        // Proposed for the next whole hour, so it is stored with a run ahead of it.
        assertTrue(copy.enabled && copy.nextRun > System.currentTimeMillis())
    }

    @Test
    fun clearsTheHistory() {
        addLunch()
        ui.click("History")
        ui.click("Clear history")
        // Clear history only asks for confirmation; the second click, on Clear, is what empties
        // the list.
        ui.click("Clear")
        assertTrue(Repo.data.value.history.isEmpty())
        ui.onNodeWithText("Nothing has been sent yet", substring = true).assertIsDisplayed()
    }

    @Test
    fun backupWithoutSecretsRestoresKeepingThisDevicesSecretAndRefusesAForeignFile() {
        // Kept in the app's files dir, so that Uri.fromFile gives a Uri the screen can both write
        // and read back.
        val file = File(app.filesDir, "backup.json")
        ui.runOnIdle {
            // The email method gets a full config including a password. A schedule for tomorrow is
            // added so it still has a run ahead of it.
            Repo.saveMethod(
                Repo.method("email-1")!!.copy(
                    enabled = true,
                    config = mapOf("host" to "smtp.example.com", "user" to "me", "pass" to "secret", "fromEmail" to "me@example.com")
                )
            )
            Repo.saveSchedule(app, Schedule(1, "Keep me", methodId = "email-1", recipient = "a@example.com",
                date = LocalDate.now().plusDays(1).toString()))
        }
        ui.click("More")
        ui.click("Save backup file")
        pick(file)
        assertEquals("Backup saved.", ShadowToast.getTextOfLatestToast())
        val text = file.readText()
        // The backup holds the host but not the password.
        assertTrue("smtp.example.com" in text)
        assertFalse("secret" in text)

        // Deleting the schedule first makes the restore the only way "Keep me" can come back.
        ui.runOnIdle { Repo.deleteSchedule(app, 1) }
        ui.click("Restore a backup")
        pick(file)
        ui.click("Restore")
        // The wording and counts come from the restore and must match exactly. Afterwards the
        // email method still holds this device's password, as checked below.
        assertEquals(
            "Restored 1 message(s) and 9 send method(s). 2 method(s) need a password or key re-entered.",
            ShadowToast.getTextOfLatestToast()
        )
        assertEquals("Keep me", Repo.schedule(1)!!.title)
        val email = Repo.method("email-1")!!
        assertTrue(email.enabled && email.cfg("pass") == "secret")

        // A file that is not a backup must be refused with this toast.
        file.writeText("not a backup")
        ui.click("Restore a backup")
        pick(file)
        ui.click("Restore")
        assertEquals("This file is not a Ready Send Go backup.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aThemeChipChangesTheStoredTheme() {
        ui.click("More")
        ui.click("Dark")
        // Tapping the Dark chip stores the theme as the lowercase string "dark".
        assertEquals("dark", Repo.data.value.settings.theme)
    }
}

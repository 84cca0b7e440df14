/*
 * Drives the Messages tab and the message editor of MainActivity, then checks what reaches Repo
 * and the shadow AlarmManager. Every saved schedule is expected to be armed: its nextRun appears
 * among the scheduled trigger times. Switching a schedule off or deleting it removes that alarm.
 * assertListed rebuilds the card's texts through Recurrence with the device's 12 or 24 hour
 * setting, so the expected strings follow the screen's formatting.
 */
package com.dralevia.readysendgo

import android.app.AlarmManager
import android.text.format.DateFormat
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dralevia.readysendgo.data.Kind
import com.dralevia.readysendgo.data.Recurrence
import com.dralevia.readysendgo.data.Repo
import com.dralevia.readysendgo.data.Schedule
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

/** The Messages tab and the message editor, from the app's start. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class MessagesTest {
    private val ui = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = startsFresh(ui)

    private fun newMessage() = ui.onNodeWithContentDescription("New message").performClick()
    /**
     * A getter, so each read sees the alarms scheduled at that moment rather than a list taken
     * once.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * ISO yyyy-MM-dd text for one day ahead, so a one-time schedule on it still has a run left.
     */
    private val tomorrow = LocalDate.now().plusDays(1).toString()

    /** The card shows the title, kind and description, and the next run; the alarm is set for it. */
    private fun assertListed(s: Schedule) {
        // Uses the device's own 12 or 24 hour choice, so the expected strings match what the card
        // prints.
        val use24 = DateFormat.is24HourFormat(app)
        ui.onNodeWithText(s.displayTitle()).assertIsDisplayed()
        ui.onNodeWithText("${Kind.label(s.kind)}: ${Recurrence.describe(s, use24)}").assertIsDisplayed()
        ui.onNodeWithText("Next: ${Recurrence.formatMoment(s.nextRun, use24)}").assertIsDisplayed()
        // The card's next run must be one of the alarm trigger times, which shows the schedule was
        // armed.
        assertTrue(s.nextRun in alarms.map { it.triggerAtMs })
    }

    @Test
    fun writesAWeeklyMessageAndABirthdayThatAreListedAndArmed() {
        newMessage()
        ui.field("Title").performTextInput("Stand-up")
        ui.field("Message").performTextInput("Stand-up in five minutes")
        ui.click("Weekly")
        ui.click("Mon")
        ui.click("Wed")
        ui.click("Save")
        // single(): the weekly message is the only schedule so far.
        val weekly = Repo.data.value.schedules.single()
        // Mon is stored as 1 and Wed as 3. With no method picked, the message goes to notify-1.
        assertEquals(setOf(1, 3) to "notify-1", weekly.weekdays to weekly.methodId)
        assertListed(weekly)

        newMessage()
        ui.click("Birthday")
        ui.field("Name").performTextInput("Ana")
        // Replaces whatever the date field holds with tomorrow, so the yearly birthday has a run
        // ahead.
        ui.field("Date (2026-05-25)").performTextReplacement(tomorrow)
        ui.click("Yearly")
        ui.click("Save")
        // last(): the birthday is stored after the weekly message.
        val birthday = Repo.data.value.schedules.last()
        // Both the title and the message of a birthday are built from the name.
        assertEquals("Birthday: Ana" to "Happy Birthday Ana!", birthday.title to birthday.finalMessage())
        assertListed(birthday)
        assertEquals(2, alarms.size)
    }

    @Test
    fun anEmptyRequiredRecipientIsRefused() {
        newMessage()
        // Choosing Email makes the recipient required. With it empty, Save shows a toast, stores
        // nothing and keeps the editor open.
        ui.click("Email")
        ui.click("Save")
        assertEquals("Enter the email address first.", ShadowToast.getTextOfLatestToast())
        assertTrue(Repo.data.value.schedules.isEmpty())
        ui.onNodeWithText("New message").assertIsDisplayed()
    }

    @Test
    fun switchesOffAndOnAndRefusesAOneTimeMessageWhoseTimeHasPassed() {
        ui.runOnIdle {
            // Schedule 1 has a run tomorrow, while schedule 2 lies in the past.
            Repo.saveSchedule(app, Schedule(1, "Tomorrow", methodId = "notify-1", date = tomorrow))
            Repo.saveSchedule(app, Schedule(2, "Long ago", methodId = "notify-1", date = "2020-01-01"))
        }
        // The switches are taken in list order, so index 0 belongs to schedule 1 and index 1 to
        // schedule 2.
        val switches = ui.onAllNodes(isToggleable())
        // Switching off removes the alarm; switching on again sets exactly one.
        switches[0].performClick()
        assertFalse(Repo.schedule(1)!!.enabled)
        assertTrue(alarms.isEmpty())
        switches[0].performClick()
        assertTrue(Repo.schedule(1)!!.enabled)
        assertEquals(1, alarms.size)

        // Switching on a past one-time message is refused: it stays off and a toast says why.
        switches[1].performClick()
        assertFalse(Repo.schedule(2)!!.enabled)
        assertEquals(
            "This message has no time left to run. Open it and pick a later date or time.",
            ShadowToast.getTextOfLatestToast()
        )
    }

    @Test
    fun deletingAMessageClearsItsAlarm() {
        // Saving through Repo arms the alarm at once, as the count of 1 shows.
        ui.runOnIdle { Repo.saveSchedule(app, Schedule(1, "Tomorrow", methodId = "notify-1", date = tomorrow)) }
        assertEquals(1, alarms.size)
        // Tapping the card opens its editor, which holds Delete.
        ui.click("Tomorrow")
        ui.click("Delete")
        assertTrue(Repo.data.value.schedules.isEmpty())
        assertTrue(alarms.isEmpty())
        ui.onNodeWithText("Tap + to write one", substring = true).assertIsDisplayed()
    }
}

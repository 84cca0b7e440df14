/*
 * Drives the alarm path end to end under Robolectric. It posts the ringing notice, launches
 * AlarmActivity with the same extras, presses a button on its Compose screen, then checks the
 * shadow NotificationManager and AlarmManager. Each ring() call posts and launches afresh, but
 * both halves share the notice id and the alarm list, so they must run in order: snooze leaves one
 * alarm scheduled, and dismiss brings the count back to zero.
 */
package com.dralevia.readysendgo

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dralevia.readysendgo.data.Method
import com.dralevia.readysendgo.data.MethodType
import com.dralevia.readysendgo.data.Repo
import com.dralevia.readysendgo.send.AlarmActivity
import com.dralevia.readysendgo.send.AlarmRing
import com.dralevia.readysendgo.send.Notify
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The full-screen alarm that the ringing notice opens: Snooze rings again later, Dismiss ends it. */
@RunWith(AndroidJUnit4::class)
class AlarmScreenTest {
    /**
     * An empty compose rule launches no activity; the screen is started by ActivityScenario inside
     * the test, and the rule only finds what that screen composed.
     */
    private val ui = createEmptyComposeRule()

    @get:Rule
    val rules = startsFresh(ui)

    @Test
    fun snoozeAndDismissFromTheAlarmScreen() {
        Repo.init(app)
        // The alarm method's snoozeMin of 7 is what the screen shows as "Snooze 7 minutes". The id
        // 3 given here is the one passed to Notify.alarmId for the notice checks below.
        val x = AlarmRing.extras(3, "Pills", "Take two", Method("a", MethodType.ALARM, "A", true, mapOf("snoozeMin" to "7")))
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Posts the notice and opens the screen with the same extras. onActivity runs before
        // launch returns, so shown is set by the time it is read.
        fun ring(): AlarmActivity {
            Notify.alarm(app, x)
            assertNotNull(notices.getNotification(Notify.alarmId(3)))
            var shown: AlarmActivity? = null
            ActivityScenario.launch<AlarmActivity>(Intent(app, AlarmActivity::class.java).putExtras(x)).onActivity { shown = it }
            return shown!!
        }

        val snoozed = ring()
        ui.onNodeWithText("Snooze 7 minutes").performClick()
        // Snooze finishes the screen, removes the notice and leaves exactly one alarm for the
        // later ring.
        assertTrue(snoozed.isFinishing)
        assertNull(notices.getNotification(Notify.alarmId(3)))
        assertEquals(1, alarms.scheduledAlarms.size)

        val dismissed = ring()
        // The snoozed screen, though finishing, is still composed under Robolectric.
        ui.onAllNodesWithText("Dismiss").onLast().performClick()
        // Dismiss also removes the notice, and the count of 0 shows that the alarm set by the
        // snooze above is gone too.
        assertTrue(dismissed.isFinishing)
        assertNull(notices.getNotification(Notify.alarmId(3)))
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}

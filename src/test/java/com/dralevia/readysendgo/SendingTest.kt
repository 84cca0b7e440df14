/*
 * Exercises the app's send path end to end: schedules are stored in Repo, armed as alarms, fired,
 * and run by SendWorker, while each send method goes through Senders.send. Local servers stand in
 * for the outside world: an HttpServer for webhooks, GreenMail for SMTP and TelegramBotApi for
 * Telegram. Robolectric shadows stand in for SMS, notifications and alarms. Each test checks its
 * outcome through Repo history, a schedule's lastStatus, the posted notifications and the alarms
 * left scheduled.
 */
package com.dralevia.readysendgo

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Looper
import android.telephony.SmsManager
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowServiceManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.dralevia.readysendgo.data.Method
import com.dralevia.readysendgo.data.MethodType
import com.dralevia.readysendgo.data.Repeat
import com.dralevia.readysendgo.data.Repo
import com.dralevia.readysendgo.data.Schedule
import com.dralevia.readysendgo.send.Alarms
import com.dralevia.readysendgo.send.Notify
import com.dralevia.readysendgo.send.SendWorker
import com.dralevia.readysendgo.send.Senders
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.TelegramBotApi

/** Scheduled sending and each send method, through the app's own send path. */
@RunWith(AndroidJUnit4::class)
class SendingTest {
    @get:Rule
    val fresh = FreshApp()

    /** A local webhook receiver: answers each post with the next code of [codes]. */
    private val posts = mutableListOf<String>()
    /**
     * The handler reads this var on every post, so a test can swap in a new list; once the list is
     * empty every post gets 200.
     */
    private var codes = mutableListOf<Int>()
    /**
     * Port 0 lets the system pick a free port. A new server starts with each test instance and is
     * stopped in stop().
     */
    private val hook = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/hook") { ex ->
            synchronized(posts) { posts += ex.requestBody.readBytes().decodeToString() }
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(codes.removeFirstOrNull() ?: 200, -1)
            ex.close()
        }
        start()
    }
    private val hookUrl = "http://127.0.0.1:${hook.address.port}/hook"

    /**
     * Repo is loaded from the files of this test's app, after the rule has reset it.
     */
    @Before
    fun start() = Repo.init(app)

    @After
    fun stop() = hook.stop(0)

    /**
     * These are getters, so every use fetches the current shadow instead of keeping one from
     * before the test.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun noticeTitles() = notices.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * The id comes from the type name, so two calls with one type build Methods that share an id;
     * the method is saved before it is returned.
     */
    private fun method(type: MethodType, vararg cfg: Pair<String, String>) =
        Method("${type.name.lowercase()}-t", type, type.label, true, mapOf(*cfg)).also { Repo.saveMethod(it) }

    /**
     * Schedule id 7 is passed with every send; the SMS test stores schedule 7 as "Greeting", and
     * the alarm test finds its notice by that id.
     */
    private fun send(m: Method, to: String = "", message: String = "Hello there") =
        Senders.send(app, m, to, "Greetings", message, "Greeting", 7L)

    /** A schedule whose time came a minute ago, stored as armed for it. */
    private fun due(id: Long, m: Method, repeat: Repeat, to: String = ""): Schedule {
        // For example, a test run at 10:15:42 gives 10:14:00, so the schedule is already past due
        // when it is armed.
        val at = LocalDateTime.now().minusMinutes(1).truncatedTo(ChronoUnit.MINUTES)
        val s = Schedule(
            id, "Due $id", "Hello from $id", methodId = m.id, recipient = to, repeat = repeat,
            date = at.toLocalDate().toString(), time = at.toLocalTime().toString(),
            nextRun = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        )
        // Appending keeps every schedule added earlier in the test.
        Repo.update { d -> d.copy(schedules = d.schedules + s) }
        return s
    }

    /**
     * doWork suspends, so it is run to completion on this thread; attempt sets the run attempt
     * count the worker sees.
     */
    private fun runWorker(id: Long, attempt: Int = 0): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<SendWorker>(app).setInputData(workDataOf("id" to id))
            .setRunAttemptCount(attempt).build().doWork()
    }

    @Test
    fun dueMessageAlarmSendsRecordsAndMovesOn() {
        val m = method(MethodType.WEBHOOK, "url" to hookUrl)
        due(1, m, Repeat.ONCE)
        due(2, m, Repeat.DAILY)
        Alarms.rearmAll(app)
        // One alarm is expected for each armed schedule, so both past-due schedules get one.
        assertEquals(2, alarms.scheduledAlarms.size)
        // Firing each alarm's PendingIntent stands in for the alarm going off.
        alarms.scheduledAlarms.map { it.operation!! }.forEach { it.send() }
        // Idling the main looper delivers the broadcasts those intents send.
        shadowOf(Looper.getMainLooper()).idle()
        // Sending happens on other threads, so the test waits until both result notices are
        // posted.
        waitFor { noticeTitles().size >= 2 }

        assertEquals(2, posts.size)
        assertTrue(Repo.data.value.history.all { it.ok && it.detail == "Webhook delivered" })
        val once = Repo.schedule(1)!!
        val daily = Repo.schedule(2)!!
        assertEquals("Sent", once.lastStatus)
        assertEquals("Sent", daily.lastStatus)
        assertFalse(once.enabled)
        assertTrue(daily.enabled && daily.nextRun > System.currentTimeMillis())
        // Only the daily schedule's next run is left armed; the one-off schedule is disabled and
        // has no alarm.
        assertEquals(listOf(daily.nextRun), alarms.scheduledAlarms.map { it.triggerAtMs })
        assertTrue(noticeTitles().containsAll(listOf("Sent: Due 1", "Sent: Due 2")))
    }

    @Test
    fun smsGoesToEachNumberAndAFailureReportIsRecorded() {
        // The telephony feature is switched on so the SMS sender treats the device as able to send
        // texts.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        // Robolectric has no SMS service for SmsManager.divideMessage to ask for the subscription.
        val isms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, call, _ ->
            when (call.name) { "getPreferredSmsSubscription" -> 1; "asBinder" -> Binder(); else -> false }
        }
        // The proxy answers 1 for the preferred subscription, a new Binder for asBinder, and false
        // for any other call.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, isms as ISms)
        val m = method(MethodType.SMS)
        // This send fails because SEND_SMS has not been granted yet.
        assertFalse(send(m, "+15550001").ok)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // The failure report looks up schedule 7 to set its lastStatus, so a schedule with that id
        // must exist.
        Repo.update { d -> d.copy(schedules = listOf(Schedule(7, "Greeting"))) }

        // The numbers are split at the semicolon and trimmed, and the detail lists both.
        val r = send(m, "+15550001; +15550002")
        assertTrue(r.detail, r.ok)
        assertEquals("Text handed to the phone for +15550001, +15550002", r.detail)
        // The last multipart send went to the second number, which shows each number was sent its
        // own text.
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        assertEquals("+15550002", sent.destinationAddress)
        assertEquals(listOf("Hello there"), sent.parts)

        // The saved intent of the last part's sent-report is taken so it can be broadcast again.
        val report = shadowOf(sent.sentIntents.last()).savedIntent
        // It is broadcast with RESULT_ERROR_NO_SERVICE as its result code, the way the radio would
        // report a failed send.
        app.sendOrderedBroadcast(report, null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        val h = Repo.data.value.history.first()
        // The newest history entry is expected to name the number that failed and the reason the
        // result code maps to.
        assertEquals("+15550002" to "No mobile service.", h.recipient to h.detail)
        assertFalse(h.ok)
        assertEquals("Failed: No mobile service.", Repo.schedule(7)!!.lastStatus)
        assertTrue("Not sent: Greeting" in noticeTitles())
    }

    @Test
    fun emailIsDeliveredAndAWrongPasswordRefused() {
        // A dynamic port keeps the SMTP server clear of ports already taken on the machine.
        val mail = GreenMail(ServerSetupTest.SMTP.dynamicPort())
        mail.start()
        try {
            // The mailbox address, login name and password; the method config below logs in as
            // "me".
            mail.setUser("me@example.com", "me", "secret")
            val cfg = arrayOf(
                "host" to "127.0.0.1", "port" to mail.smtp.port.toString(), "security" to "none",
                "user" to "me", "fromEmail" to "me@example.com", "signature" to "Sam"
            )
            val r = send(method(MethodType.EMAIL, *cfg, "pass" to "secret"), "you@example.com")
            assertTrue(r.detail, r.ok)
            val got = mail.receivedMessages.single()
            assertEquals("Greetings", got.subject)
            // The signature follows the body after a blank line; line endings are normalised
            // because SMTP delivers CRLF.
            assertEquals("Hello there\n\nSam", (got.content as String).replace("\r\n", "\n").trim())

            val bad = send(method(MethodType.EMAIL, *cfg, "pass" to "wrong"), "you@example.com")
            assertFalse(bad.ok)
            assertTrue(bad.detail, bad.detail.startsWith("The mail server rejected the user name or password."))
        } finally {
            mail.stop()
        }
    }

    @Test
    fun telegramThroughTheStandInDeliversAndRefusesAWrongToken() {
        // The stub accepts only token "123:good" and chat "42".
        TelegramBotApi("123:good", setOf("42")).use { api ->
            System.setProperty("readysendgo.telegram", api.url)
            try {
                assertTrue(send(method(MethodType.TELEGRAM, "token" to "123:good", "chatId" to "42")).ok)
                assertEquals(listOf("Hello there"), api.messages["42"])
                val bad = send(method(MethodType.TELEGRAM, "token" to "123:bad", "chatId" to "42"))
                assertEquals("Telegram said no (401). Unauthorized", bad.detail)
                // A refused token is reported as not worth retrying.
                assertFalse(bad.retry)
            } finally {
                System.clearProperty("readysendgo.telegram")
            }
        }
    }

    @Test
    fun webhookServerErrorIsRetriedThenRecordedAsFailed() {
        val m = method(MethodType.WEBHOOK, "url" to hookUrl)
        due(3, m, Repeat.ONCE)
        // Both sends will get a 500; any later post would get 200.
        codes = mutableListOf(500, 500)
        // With attempt count 0 the server error asks for a retry and records nothing in history.
        assertEquals(ListenableWorker.Result.retry(), runWorker(3, 0))
        assertTrue(Repo.data.value.history.isEmpty())
        // With attempt count 3 the worker returns success and records the failure instead of
        // retrying.
        assertEquals(ListenableWorker.Result.success(), runWorker(3, 3))
        assertEquals("The webhook answered 500. ", Repo.data.value.history.single().detail)
        // Both 500 answers were used up, one for each run.
        assertEquals(2, posts.size)
        assertTrue(posts[0].contains("\"message\":\"Hello from 3\""))
    }

    @Test
    fun notifyOnThisDevicePostsItsAlert() {
        val r = send(method(MethodType.NOTIFY, "sound" to "false"))
        // The notify method reports itself as both successful and quiet.
        assertTrue(r.ok && r.quiet)
        val n = notices.allNotifications.single()
        assertEquals("Greeting", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("alert_qmv".replace("q", "p"), n.channelId)
    }

    @Test
    fun alarmRingsSnoozesAndDismisses() {
        assertTrue(send(method(MethodType.ALARM, "snoozeMin" to "5")).ok)
        // The alarm's notice id is derived from schedule id 7, the id send() passes.
        val id = Notify.alarmId(7)
        val ring = notices.getNotification(id)
        assertNotNull(ring)
        // FLAG_INSISTENT makes the alarm sound repeat until someone acts on the notice.
        assertTrue(ring.flags and Notification.FLAG_INSISTENT != 0)
        assertEquals(listOf("Snooze 5 min", "Dismiss"), ring.actions.map { it.title.toString() })

        // Snooze clears the ringing notice and arms a single alarm for later.
        ring.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notices.getNotification(id))
        val later = alarms.scheduledAlarms.single()
        // The range allows for the time spent between arming the alarm and this check.
        assertTrue(later.triggerAtMs - System.currentTimeMillis() in 4 * 60_000L..5 * 60_000L)
        // Firing the snooze alarm rings again under the same notice id.
        later.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val again = notices.getNotification(id)
        assertNotNull(again)

        // Dismiss clears the notice and leaves no alarm armed.
        again.actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notices.getNotification(id))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun assistedMethodGivesReadyToSendNoticeWithItsLaunchIntent() {
        due(3, method(MethodType.WEBHOOK, "url" to hookUrl), Repeat.ONCE)
        // Schedule 3 is sent first so that its "Sent" notice is already posted when schedule 4
        // runs.
        runWorker(3)
        due(4, method(MethodType.WHATSAPP), Repeat.ONCE, to = "+44 20 7946 0000")
        runWorker(4)
        assertEquals("Ready, waiting for your tap", Repo.schedule(4)!!.lastStatus)
        // The next schedule's notice stands beside the "Sent" one instead of replacing it.
        assertEquals(setOf("Sent: Due 3", "Ready to send: Due 4"), noticeTitles().toSet())
        // The ready-to-send notice is posted on the "ready" channel.
        val n = notices.allNotifications.first { it.channelId == "ready" }
        val launch = shadowOf(n.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, launch.action)
        // The plus sign and spaces are dropped from the number, and the message text is
        // percent-encoded.
        assertEquals("https://wa.me/442079460000?text=Hello%20from%204", launch.dataString)
    }

    @Test
    fun sendersRefuseWhatIsMissingAndShapeTheirPayload() {
        // An email method with only a host is treated as not set up.
        assertEquals("Email is not set up yet.", send(method(MethodType.EMAIL, "host" to "h")).detail)
        val mail = method(MethodType.EMAIL, "host" to "h", "user" to "u", "pass" to "p", "fromEmail" to "f@x")
        // The recipient " ; " leaves no address once it is split and trimmed.
        assertEquals("No email address.", send(mail, " ; ").detail)
        assertEquals("Telegram bot token is missing.", send(method(MethodType.TELEGRAM)).detail)
        assertEquals("Telegram chat ID is missing.", send(method(MethodType.TELEGRAM, "token" to "t")).detail)
        assertEquals("Webhook address is missing.", send(method(MethodType.WEBHOOK, "url" to "ftp://x")).detail)
        TelegramBotApi("t", setOf("42")).use { api ->
            System.setProperty("readysendgo.telegram", api.url)
            try {
                // The recipient on the message wins over the default chat.
                val r = send(method(MethodType.TELEGRAM, "token" to "t", "chatId" to "42"), to = "99")
                assertEquals("Telegram said no (400). Bad Request: chat not found", r.detail)
            } finally {
                System.clearProperty("readysendgo.telegram")
            }
        }
        // HttpServer matches contexts by prefix, so /hook/discord and /hook/slack both reach the
        // local receiver.
        assertTrue(send(method(MethodType.WEBHOOK, "url" to "$hookUrl/discord")).ok)
        assertTrue(send(method(MethodType.WEBHOOK, "url" to "$hookUrl/slack")).ok)
        // The URL path picks the JSON shape: "content" for the Discord path and "text" for the
        // Slack path.
        assertEquals(listOf("{\"content\":\"Hello there\"}", "{\"text\":\"Hello there\"}"), posts)
        // With notification permission denied, the alarm method refuses to send and posts no
        // notice.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(send(method(MethodType.ALARM)).detail.startsWith("Notifications are turned off"))
        assertTrue(notices.allNotifications.isEmpty())
    }

    @Test
    fun theWorkerReportsAMissingOrSwitchedOffMethodAndSkipsADeletedMessage() {
        // This method is never saved, so the worker cannot find it when schedule 5 runs.
        due(5, Method("gone", MethodType.NOTIFY, "Gone"), Repeat.ONCE)
        runWorker(5)
        assertEquals("Failed: Its send method was deleted. Open the message and pick another.", Repo.schedule(5)!!.lastStatus)
        // A disabled copy is saved under the same id, so the worker finds the method switched off.
        val off = method(MethodType.NOTIFY).copy(enabled = false).also { Repo.saveMethod(it) }
        due(6, off, Repeat.ONCE)
        runWorker(6)
        assertEquals("Notify on this device is switched off in Send Methods.", Repo.data.value.history.first().detail)
        assertTrue(noticeTitles().containsAll(listOf("Not sent: Due 5", "Not sent: Due 6")))
        // Id 99 has no schedule; the worker still returns success.
        assertEquals(ListenableWorker.Result.success(), runWorker(99))
        // Only schedules 5 and 6 added history entries; the run for id 99 added none.
        assertEquals(2, Repo.data.value.history.size)
    }
}

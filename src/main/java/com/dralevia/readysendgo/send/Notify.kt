/*
 * Builds and posts this app's notifications: send reminders, send results, message alerts, ringing
 * alarms and the notice shown while a send runs in the foreground. The three fixed channels are
 * created by ensureChannels; alert and alarm create their own channel just before building, with
 * one channel id per combination of settings. Every notice except the foreground one goes through
 * post, which makes sure the channels exist, checks permission and swallows errors. Notification
 * ids and PendingIntent request codes both come from idFor, so each kind of notice for a schedule
 * has its own slot and replaces only its own earlier copy.
 */
package com.dralevia.readysendgo.send

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle

import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.dralevia.readysendgo.MainActivity
import com.dralevia.readysendgo.R
import com.dralevia.readysendgo.ui.Orange
import com.dralevia.readysendgo.ui.Raspberry
import com.dralevia.readysendgo.ui.Teal

/**
 * Notifications shown on this device.
 *  - "ready"  : an app was prepared and the user needs to tap Send.
 *  - "status" : confirmation/failure of a send.
 *  - "work"   : the notice shown while a scheduled message is being sent.
 *  - "alert_*": one channel per pop-up+sound+vibration combination for message alerts.
 *  - "alarm_*": full-screen alarm channels (one per chosen sound and vibration setting).
 */
object Notify {
    private const val CH_READY = "ready"
    private const val CH_STATUS = "status"
    private const val CH_WORK = "work"

    /**
     * Safe to call before every post: creating a channel whose id already exists does not reset
     * the sound, vibration or importance the user has chosen for it. If the NotificationManager is
     * unavailable it quietly does nothing.
     */
    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        run {
            val c = NotificationChannel(CH_READY, "Ready to send", NotificationManager.IMPORTANCE_HIGH)
            c.description = "Reminders to tap Send in WhatsApp, Messenger and other apps"
            nm.createNotificationChannel(c)
        }
        run {
            val c = NotificationChannel(CH_STATUS, "Send results", NotificationManager.IMPORTANCE_DEFAULT)
            c.description = "Tells you when a scheduled message was sent or failed"
            nm.createNotificationChannel(c)
        }
        // Low importance and no description; this channel only carries the ongoing notice built by
        // working.
        nm.createNotificationChannel(NotificationChannel(CH_WORK, "Sending", NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * Before Android 13 there is no runtime notification permission, so this is true. From Android
     * 13 it is true only when POST_NOTIFICATIONS has been granted.
     */
    fun allowed(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every call returns the same PendingIntent to
     * MainActivity. The sent, failed and alert notices all share it.
     */
    private fun openApp(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 0, Intent(ctx, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * Order matters: the channels must exist before notify uses their ids. A missing permission
     * makes this a silent no-op. Exceptions are swallowed so a notification problem never reaches
     * the caller, such as the send worker.
     */
    private fun post(ctx: Context, id: Int, n: Notification) {
        ensureChannels(ctx)
        if (!allowed(ctx)) return
        try {
            ctx.getSystemService(NotificationManager::class.java)?.notify(id, n)
        } catch (_: Exception) {
            // Posting failed; nothing else to do.
        }
    }

    /**
     * The offset keeps each kind of notice for one schedule apart: 1 ready, 2 sent, 3 failed, 4
     * alert, 5 alarm, 6 snooze, 7 dismiss; each schedule has eight ids of its own, so nearby
     * schedules never share one. For example, schedule 42 with offset 3 gives id 339. The modulo
     * keeps the sum within Int range.
     */
    private fun idFor(scheduleId: Long, offset: Int) =
        ((scheduleId * 8 + offset) % Int.MAX_VALUE).toInt()

    /** Heads-up reminder shown when a messenger needs the user to tap Send. */
    fun readyToSend(
        ctx: Context,
        scheduleId: Long,
        title: String,
        appName: String,
        message: String,
        launch: Intent
    ) {
        // The request code equals the notification id, so each schedule keeps its own
        // PendingIntent for its launch intent. A second call for the same schedule updates that
        // intent's extras instead of creating another one.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val open = PendingIntent.getActivity(ctx, idFor(scheduleId, 1), launch, flags)
        val n = NotificationCompat.Builder(ctx, CH_READY)
            .setSmallIcon(R.drawable.ic_stat_send)
            .setColor(Orange.toArgb())
            .setContentTitle("Ready to send: $title")
            .setContentText("Tap to open $appName, then tap Send.")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Tap to open $appName, then tap Send.\n\n$message"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Reuses the offset-1 id, so a repeated reminder for the same schedule replaces the
        // earlier one instead of stacking.
        post(ctx, idFor(scheduleId, 1), n)
    }

    fun sent(ctx: Context, scheduleId: Long, title: String, detail: String) {
        val n = NotificationCompat.Builder(ctx, CH_STATUS)
            .setSmallIcon(R.drawable.ic_stat_send)
            .setColor(Teal.toArgb())
            .setContentTitle("Sent: $title")
            .setContentText(detail)
            .setContentIntent(openApp(ctx))
            .setAutoCancel(true)
            .build()
        // Sent and failed use different offsets, 2 and 3, so a success notice and a failure notice
        // for one schedule can both be shown at once.
        post(ctx, idFor(scheduleId, 2), n)
    }

    fun failed(ctx: Context, scheduleId: Long, title: String, detail: String) {
        val n = NotificationCompat.Builder(ctx, CH_STATUS)
            .setSmallIcon(R.drawable.ic_stat_send)
            .setColor(Raspberry.toArgb())
            .setContentTitle("Not sent: $title")
            .setContentText(detail)
            .setStyle(NotificationCompat.BigTextStyle().bigText(detail))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openApp(ctx))
            .setAutoCancel(true)
            .build()
        post(ctx, idFor(scheduleId, 3), n)
    }

    /** Message-alert: shows a real notification (optionally pop-up/sound/vibrate). */
    fun alert(ctx: Context, scheduleId: Long, title: String, message: String,
              popup: Boolean, sound: Boolean, vibrate: Boolean) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Encodes the three flags into one of eight channel ids. For example, popup=true,
        // sound=false, vibrate=true gives "alert_pmv". A channel's sound and vibration cannot be
        // changed once created, so each combination needs its own id.
        val cid = "alert_${if (popup) "p" else "q"}${if (sound) "s" else "m"}${if (vibrate) "v" else "n"}"
        // The same flags become a readable name, for example "pop-up, no sound, vibrate".
        val label = listOf(if (popup) "pop-up" else "quiet",
            if (sound) "sound" else "no sound", if (vibrate) "vibrate" else "no vibration")
            .joinToString(", ")
        val ch = NotificationChannel(cid, "Reminders ($label)",
            if (popup) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT)
        ch.description = "Messages sent with the Notify on this device method"
        // Clearing the sound makes the channel silent. Otherwise the channel keeps the system
        // default notification sound.
        if (!sound) ch.setSound(null, null)
        ch.enableVibration(vibrate)
        // The pattern is 0 ms delay, 400 ms on, 200 ms off, then 400 ms on.
        if (vibrate) ch.vibrationPattern = longArrayOf(0, 400, 200, 400)
        nm.createNotificationChannel(ch)

        val n = NotificationCompat.Builder(ctx, cid)
            .setSmallIcon(R.drawable.ic_stat_send)
            .setColor(Orange.toArgb())
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(if (popup) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setContentIntent(openApp(ctx))
            .setAutoCancel(true)
            .build()
        post(ctx, idFor(scheduleId, 4), n)
    }

    /**
     * Public so other code can refer to the alarm notification by the same id; for example,
     * schedule 42 gives 42*8+5 = 341.
     */
    fun alarmId(scheduleId: Long) = idFor(scheduleId, 5)

    /** The ringing alarm notification: per-sound channel, alarm audio,
     *  full-screen intent to the ringing activity, and Snooze / Dismiss actions. */
    fun alarm(ctx: Context, x: Bundle) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // A missing key yields 0, and the title and message fall back to "Alarm" and an empty
        // string.
        val scheduleId = x.getLong("scheduleId")
        val title = x.getString("title") ?: "Alarm"
        val message = x.getString("message") ?: ""
        // When the bundle leaves them out, vibration defaults to on and snooze to 10 minutes. The
        // snooze value is only used for the button label here.
        val vibrate = x.getBoolean("vibrate", true)
        val snoozeMin = x.getInt("snoozeMin", 10)
        // A missing or blank sound falls back to the default alarm ringtone, then to the default
        // notification sound. The !! throws if neither default exists.
        val uri = (x.getString("sound") ?: "").takeIf { it.isNotBlank() }?.let { Uri.parse(it) }
            ?: (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))!!

        // The channel id is the hex hash of the sound URI plus "v" or "n", so each pairing of
        // sound and vibration gets its own channel. Its sound is fixed when the channel is first
        // created.
        val cid = "alarm_" + Integer.toHexString(uri.toString().hashCode()) + if (vibrate) "v" else "n"
        val ch = NotificationChannel(cid,
            "Alarm: " + (x.getString("soundName") ?: "").ifBlank { "default sound" },
            NotificationManager.IMPORTANCE_HIGH)
        ch.description = "Messages sent with the Alarm on this device method"
        // USAGE_ALARM makes the sound play as an alarm, at alarm volume, rather than as an
        // ordinary notification.
        ch.setSound(uri, AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        ch.enableVibration(vibrate)
        if (vibrate) ch.vibrationPattern = longArrayOf(0, 700, 500, 700, 500)
        // Shows the full alarm content on the lock screen, not a redacted version.
        ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        nm.createNotificationChannel(ch)

        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
        // reuses an AlarmActivity already on top. The whole bundle is passed on, so the activity
        // reads the same keys as this method.
        val full = PendingIntent.getActivity(
            ctx, alarmId(scheduleId),
            Intent(ctx, AlarmActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtras(x), flags)

        // Snooze and Dismiss use request codes at offsets 6 and 7 and carry the full bundle, so
        // the receiver gets the schedule id and snooze length.
        fun action(name: String, offset: Int): PendingIntent = PendingIntent.getBroadcast(
            ctx, idFor(scheduleId, offset),
            Intent(ctx, AlarmActionReceiver::class.java).setAction(name).putExtras(x), flags)

        // Ongoing and not auto-cancelled, so a tap does not clear it. It stays until it is
        // cancelled or the timeout below expires.
        val n = NotificationCompat.Builder(ctx, cid)
            .setSmallIcon(R.drawable.ic_stat_send)
            .setColor(Raspberry.toArgb())
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(full)
            .setFullScreenIntent(full, true)
            .addAction(0, "Snooze $snoozeMin min",
                action("com.dralevia.readysendgo.ALARM_SNOOZE", 6))
            .addAction(0, "Dismiss", action("com.dralevia.readysendgo.ALARM_DISMISS", 7))
            .setTimeoutAfter(10 * 60L * 1000L) // stop after 10 min of no answer
            .build()
        // FLAG_INSISTENT makes the alarm sound repeat until the notification is cancelled or the
        // user opens the notification shade.
        n.flags = n.flags or Notification.FLAG_INSISTENT
        post(ctx, alarmId(scheduleId), n)
    }

    /** ForegroundInfo notification shown while WorkManager sends a message. */
    fun working(ctx: Context): Notification {
        // Needed here because this notice is returned directly to WorkManager and never passes
        // through post.
        ensureChannels(ctx)
        return NotificationCompat.Builder(ctx, CH_WORK)
            .setSmallIcon(R.drawable.ic_stat_send)
            .setContentTitle("Sending scheduled message")
            .setOngoing(true)
            .build()
    }
}

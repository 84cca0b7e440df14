package com.dralevia.readysendgo.send

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dralevia.readysendgo.data.Method

/** The Alarm on this device method: what the ringing notice and screen read, Snooze and Dismiss. */
object AlarmRing {
    /** The keys Notify.alarm and AlarmActivity read, from the alarm method's config. */
    fun extras(scheduleId: Long, title: String, message: String, m: Method): Bundle = Bundle().apply {
        putLong("scheduleId", scheduleId)
        putString("title", title)
        putString("message", message)
        putBoolean("vibrate", m.cfg("vibrate") != "false")
        putInt("snoozeMin", m.cfg("snoozeMin").toIntOrNull() ?: 10)
        putString("sound", m.cfg("sound"))
        putString("soundName", m.cfg("soundName"))
    }

    /** The later ring, sent to AlarmActionReceiver with the same extras. */
    private fun ring(ctx: Context, x: Bundle, flags: Int): PendingIntent? = PendingIntent.getBroadcast(
        ctx, Notify.alarmId(x.getLong("scheduleId")),
        Intent(ctx, AlarmActionReceiver::class.java)
            .setAction("com.dralevia.readysendgo.ALARM_RING").putExtras(x),
        flags or PendingIntent.FLAG_IMMUTABLE
    )

    private fun stop(ctx: Context, x: Bundle) =
        ctx.getSystemService(NotificationManager::class.java)?.cancel(Notify.alarmId(x.getLong("scheduleId")))

    fun snooze(ctx: Context, x: Bundle) {
        stop(ctx, x)
        val at = System.currentTimeMillis() + x.getInt("snoozeMin", 10) * 60_000L
        Alarms.set(ctx, at, ring(ctx, x, PendingIntent.FLAG_UPDATE_CURRENT)!!)
    }

    fun dismiss(ctx: Context, x: Bundle) {
        stop(ctx, x)
        Alarms.clear(ctx, ring(ctx, x, PendingIntent.FLAG_NO_CREATE))
    }
}

package com.dralevia.readysendgo.send

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.dralevia.readysendgo.data.Repo
import com.dralevia.readysendgo.data.Schedule

/**
 * One AlarmManager alarm per enabled schedule, at its next run. The alarm goes to
 * SendAlarmReceiver, which starts SendWorker.
 */
object Alarms {
    /** Exact alarms need the user's permission from Android 12 on. */
    fun canExact(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ctx.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true

    /** The data URI makes each schedule's intent distinct, so one alarm never replaces another. */
    private fun pending(ctx: Context, id: Long, flags: Int): PendingIntent? = PendingIntent.getBroadcast(
        ctx, 0,
        Intent(ctx, SendAlarmReceiver::class.java)
            .setData(Uri.parse("readysendgo://schedule/$id")).putExtra("id", id),
        flags or PendingIntent.FLAG_IMMUTABLE
    )

    /** Wakes the device at [at]: on the minute while exact alarms are allowed, else a little later. */
    internal fun set(ctx: Context, at: Long, pi: PendingIntent) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        if (canExact(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

    /** Arms an enabled schedule with a next run; any other schedule has its alarm cleared. */
    fun arm(ctx: Context, s: Schedule) {
        if (!s.enabled || s.nextRun <= 0L) return cancel(ctx, s.id)
        set(ctx, s.nextRun, pending(ctx, s.id, PendingIntent.FLAG_UPDATE_CURRENT)!!)
    }

    fun cancel(ctx: Context, id: Long) = clear(ctx, pending(ctx, id, PendingIntent.FLAG_NO_CREATE))

    /** Clears an alarm made through [set], if it is still pending. */
    internal fun clear(ctx: Context, pi: PendingIntent?) {
        pi ?: return
        ctx.getSystemService(AlarmManager::class.java)?.cancel(pi)
        pi.cancel()
    }

    fun rearmAll(ctx: Context) = Repo.data.value.schedules.forEach { arm(ctx, it) }
}

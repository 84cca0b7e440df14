/*
 * Routes alarm broadcasts by their action: the ring action passes the extras to Notify.alarm,
 * while snooze and dismiss pass them to AlarmRing and then close any full-screen AlarmActivity.
 */
package com.dralevia.readysendgo.send

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ctx = context.applicationContext
        // Without extras there is nothing to act on, so the broadcast is dropped for every action.
        val x = intent.extras ?: return
        when (intent.action) {
            "com.dralevia.readysendgo.ALARM_RING" -> Notify.alarm(ctx, x)
            "com.dralevia.readysendgo.ALARM_SNOOZE" -> {
                AlarmRing.snooze(ctx, x)
                AlarmActivity.closeIfShowing()
            }
            "com.dralevia.readysendgo.ALARM_DISMISS" -> {
                AlarmRing.dismiss(ctx, x)
                AlarmActivity.closeIfShowing()
            }
        }
    }
}

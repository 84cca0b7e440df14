package com.dralevia.readysendgo.send

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import com.dralevia.readysendgo.data.HistoryItem
import com.dralevia.readysendgo.data.Repo

/**
 * Receives the result when Android finishes sending (or failing to send) an SMS. Failures are logged to
 * the history, the matching entry's status is updated and a failure notification is shown.
 */
class SmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val code = resultCode
        // Only failed sends continue past this line, so a successful send leaves the history and
        // status untouched.
        if (code == android.app.Activity.RESULT_OK) return  // sent OK; nothing to log here
        val ctx = context.applicationContext
        // The receiver can run in a fresh process with no screen opened, so the repository is set
        // up before it is used.
        Repo.init(ctx)
        val title = intent.getStringExtra("title") ?: "Text message"
        val number = intent.getStringExtra("number") ?: ""
        // An id of 0 means none was attached; the status update is then skipped, but history and
        // notification still happen.
        val scheduleId = intent.getLongExtra("id", 0)
        val reason = when (code) {
            SmsManager.RESULT_ERROR_NO_SERVICE -> "No mobile service."
            SmsManager.RESULT_ERROR_RADIO_OFF -> "Airplane mode is on."
            else -> "The phone could not send the text (code $code)."
        }
        Repo.addHistory(HistoryItem(System.currentTimeMillis(), title, "Text message (SMS)", number, false, reason, scheduleId))
        if (scheduleId != 0L) Repo.setStatus(scheduleId, "Failed: $reason", System.currentTimeMillis())
        Notify.failed(ctx, scheduleId, title, "$reason ($number)")
    }
}

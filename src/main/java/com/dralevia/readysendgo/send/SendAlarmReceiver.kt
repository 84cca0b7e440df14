package com.dralevia.readysendgo.send

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.dralevia.readysendgo.data.Repo

/** A schedule's alarm: starts SendWorker for it and moves the schedule on to its next run. */
class SendAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val ctx = context.applicationContext
        Repo.init(ctx)
        val s = Repo.schedule(intent.getLongExtra("id", 0)) ?: return
        // Recomputes nextRun from now and arms it; a one-time message is stored switched off. This
        // comes first, so that it can't overwrite the status the worker sets.
        Repo.saveSchedule(ctx, s)
        // No library manifest is merged into the app's, so WorkManager is set up on first use.
        if (!WorkManager.isInitialized()) WorkManager.initialize(ctx, Configuration.Builder().build())
        WorkManager.getInstance(ctx).enqueue(
            OneTimeWorkRequestBuilder<SendWorker>()
                .setInputData(workDataOf("id" to s.id))
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
        )
    }
}

/*
 * Runs one scheduled send as a WorkManager job: it loads the schedule whose id is in the input
 * data, resolves its send method and hands the message to Senders. A failure marked for retry
 * makes the job ask WorkManager to run it again, until the attempt limit is reached. Only the
 * final outcome is written to history and to the schedule's status, and then reported with one
 * notification.
 */
package com.dralevia.readysendgo.send

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import com.dralevia.readysendgo.data.HistoryItem
import com.dralevia.readysendgo.data.Repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Executes one scheduled message and records the outcome in history.
 */
class SendWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext
        Repo.init(app)
        val scheduleId = inputData.getLong("id", 0)
        // A deleted schedule ends the job as a success, with no history, no status and no
        // notification, so WorkManager does not retry it.
        val schedule = Repo.schedule(scheduleId) ?: return@withContext Result.success()

        val method = Repo.method(schedule.methodId)
        val title = schedule.displayTitle()
        // The two local failures leave retry at its default of false, so they are recorded at
        // once. Only Senders.send can ask for a retry.
        val result = when {
            method == null -> SendResult(
                false, "Its send method was deleted. Open the message and pick another."
            )
            !method.enabled -> SendResult(
                false, "${method.name} is switched off in Send Methods."
            )
            else -> Senders.send(
                app, method, schedule.recipient, schedule.subject,
                schedule.finalMessage(), title, scheduleId
            )
        }

        // runAttemptCount starts at 0. A retryable failure is retried on attempts 0, 1 and 2, and
        // is recorded on the fourth run, where the count is 3. Returning early here keeps retried
        // attempts out of history.
        if (!result.ok && result.retry && runAttemptCount < 3) {
            return@withContext Result.retry()
        }

        val now = System.currentTimeMillis()
        Repo.addHistory(
            HistoryItem(
                time = now,
                title = title,
                method = method?.name ?: "",
                recipient = schedule.recipient,
                ok = result.ok,
                detail = result.detail,
                scheduleId = schedule.id,
                methodId = schedule.methodId,
                message = schedule.finalMessage(),
                subject = schedule.subject
            )
        )
        // A tap-to-send result stays "Ready" until the user taps Send.
        Repo.setStatus(
            scheduleId,
            when {
                !result.ok -> "Failed: ${result.detail}"
                // A tap-to-send result counts as ok, so it stays "Ready" here and is not marked
                // "Sent".
                result.launch != null -> "Ready, waiting for your tap"
                else -> "Sent"
            },
            now
        )

        // Failure is checked first, so a quiet result is still reported when it fails. A launch
        // intent can only come from Senders.send, which runs only when method is set; the null
        // check just gives appName a non-null method.
        when {
            !result.ok -> Notify.failed(app, scheduleId, title, result.detail)
            // The user still has to tap Send in the prepared app.
            result.launch != null && method != null -> Notify.readyToSend(
                app, scheduleId, title, Senders.appName(method), schedule.finalMessage(), result.launch
            )
            result.quiet -> Unit
            else -> Notify.sent(app, scheduleId, title, result.detail)
        }
        Result.success()
    }

    /**
     * Every SendWorker uses the fixed id 4201, so concurrent workers share one foreground notice
     * slot.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        ForegroundInfo(4201, Notify.working(applicationContext))
}

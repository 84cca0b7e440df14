/*
 * Shows and edits scheduled messages. MessagesScreen lists AppData's schedules as cards; a card
 * opens MessageEditor through onEdit, and its switch turns the schedule on or off through
 * Repo.setScheduleEnabled. MessageEditor works on a local copy held in state, so nothing reaches
 * Repo until Save calls Repo.saveSchedule or Delete calls Repo.deleteSchedule, and both then call
 * onClose. Recurrence supplies every description, next-run check and dose figure that the two
 * screens show.
 */
package com.dralevia.readysendgo.ui

import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dralevia.readysendgo.data.AppData
import com.dralevia.readysendgo.data.Kind
import com.dralevia.readysendgo.data.MethodType
import com.dralevia.readysendgo.data.Recurrence
import com.dralevia.readysendgo.data.Repeat
import com.dralevia.readysendgo.data.Repo
import com.dralevia.readysendgo.data.Schedule

/**
 * The kinds offered as chips, in this order; Kind.isMed decides which of them also get the hourly
 * repeat.
 */
private val KINDS = listOf(Kind.MESSAGE, Kind.BIRTHDAY, Kind.ANNIVERSARY, Kind.MED_TAKE, Kind.MED_REFILL)

/** The Messages tab: every scheduled message with its repeat, next run and a switch. */
@Composable
fun MessagesScreen(data: AppData, onEdit: (Schedule) -> Unit) {
    val ctx = LocalContext.current
    // Read on each composition, so shown times follow the device's 12 or 24 hour setting.
    val use24 = DateFormat.is24HourFormat(ctx)
    if (data.schedules.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
            Text(
                "No messages yet. Tap + to write one and choose when it goes out.",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The empty notice replaces the list entirely.
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 88.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keyed by id, so each card keeps its identity when the list changes order or size.
        items(data.schedules, key = { it.id }) { s ->
            ElevatedCard(Modifier.fillMaxWidth().clickable { onEdit(s) }) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(s.displayTitle(), style = MaterialTheme.typography.titleMedium)
                        Text(
                            "${Kind.label(s.kind)}: ${Recurrence.describe(s, use24)}",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // A schedule that is off, or whose nextRun is 0 or less, reads Off.
                        Text(
                            if (s.enabled && s.nextRun > 0) "Next: ${Recurrence.formatMoment(s.nextRun, use24)}"
                            else "Off",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Doses left shows only for hourly doses limited to a number of days; a
                        // forDays of 0 means an ongoing course.
                        if (s.repeat == Repeat.HOURS && s.forDays > 0) Text(
                            "Doses left: ${Recurrence.dosesLeft(s, System.currentTimeMillis())}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Any status starting with Failed is drawn in the error colour.
                        if (s.lastStatus.isNotBlank()) Text(
                            "Last: ${s.lastStatus}",
                            style = MaterialTheme.typography.bodySmall,
                            color = if (s.lastStatus.startsWith("Failed")) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Switch(s.enabled, { on ->
                        if (!Repo.setScheduleEnabled(ctx, s.id, on))
                            ctx.toast("This message has no time left to run. Open it and pick a later date or time.")
                    })
                }
            }
        }
    }
}

/** Writes or edits one scheduled message; Save stores and arms it. */
@Composable
fun MessageEditor(data: AppData, schedule: Schedule, isNew: Boolean, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val use24 = DateFormat.is24HourFormat(ctx)
    // Every edit below replaces this copy; the data passed in stays untouched until Save.
    var s by remember { mutableStateOf(schedule) }
    // Null when methodId is blank or matches no method. Then no subject or recipient field shows,
    // and Save skips the recipient check.
    val method = data.methods.firstOrNull { it.id == s.methodId }
    val type = method?.type
    // A title that a kind filled in follows its name, until it is typed over.
    fun titleFor(kind: String, name: String) =
        if (s.title.isBlank() || s.title == Kind.autoTitle(s.kind, s.name)) Kind.autoTitle(kind, name) else s.title

    EditorScaffold(if (isNew) "New message" else "Edit message", onClose) {
        SectionTitle("What it is")
        // Picking a kind fills the message with that kind's template only when the message is
        // blank. An hourly repeat drops back to once for a kind that is not a medicine, because
        // the hourly chip is not offered for such a kind.
        Chips(KINDS, Kind::label, { it == s.kind }) { k ->
            s = s.copy(
                kind = k, title = titleFor(k, s.name),
                message = s.message.ifBlank { data.settings.template(k) },
                repeat = if (s.repeat == Repeat.HOURS && !Kind.isMed(k)) Repeat.ONCE else s.repeat
            )
        }
        // Shown for every kind except plain messages. Each keystroke reruns titleFor, so a title
        // equal to the auto title for name "A" becomes the auto title for "Ab" after one more
        // letter, while a typed title stays.
        if (s.kind != Kind.MESSAGE) OutlinedTextField(
            s.name, { s = s.copy(name = it, title = titleFor(s.kind, it)) },
            label = { Text(if (Kind.isMed(s.kind)) "Medicine" else "Name") },
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            s.title, { s = s.copy(title = it) }, label = { Text("Title") },
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            s.message, { s = s.copy(message = it) }, label = { Text("Message") },
            minLines = 3, modifier = Modifier.fillMaxWidth()
        )

        SectionTitle("How it goes out")
        Chips(data.methods, { it.name }, { it.id == s.methodId }) { s = s.copy(methodId = it.id) }
        if (type == MethodType.EMAIL) OutlinedTextField(
            s.subject, { s = s.copy(subject = it) }, label = { Text("Subject") },
            singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        if (type?.usesRecipient == true) OutlinedTextField(
            s.recipient, { s = s.copy(recipient = it) }, label = { Text(type.recipientLabel) },
            modifier = Modifier.fillMaxWidth()
        )

        SectionTitle("When")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Date and time stay as trimmed text in the forms the labels show, and Recurrence
            // works from that text.
            OutlinedTextField(
                s.date, { s = s.copy(date = it.trim()) }, label = { Text("Date (2026-05-25)") },
                singleLine = true, modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                s.time, { s = s.copy(time = it.trim()) }, label = { Text("Time (14:30)") },
                singleLine = true, modifier = Modifier.weight(1f)
            )
        }
        // The hourly repeat is added to the standard choices for medicine kinds only.
        Chips(if (Kind.isMed(s.kind)) Repeat.STANDARD + Repeat.HOURS else Repeat.STANDARD, { it.label }, { it == s.repeat }) {
            // Choosing hourly stores Recurrence.hoursOf(s) in everyHours, so the stored interval
            // matches the chip that the hour row marks.
            s = s.copy(repeat = it, everyHours = if (it == Repeat.HOURS) Recurrence.hoursOf(s) else s.everyHours)
        }
        when (s.repeat) {
            // Days and months are 1-based: day 1 reads DAY_NAMES[0]. A tap adds the number to the
            // set, or removes it if it is already there.
            Repeat.WEEKLY -> Chips((1..7).toList(), { Recurrence.DAY_NAMES[it - 1] }, { it in s.weekdays }) {
                s = s.copy(weekdays = if (it in s.weekdays) s.weekdays - it else s.weekdays + it)
            }
            Repeat.MONTHLY -> Chips((1..12).toList(), { Recurrence.MONTH_NAMES[it - 1] }, { it in s.months }) {
                s = s.copy(months = if (it in s.months) s.months - it else s.months + it)
            }
            Repeat.HOURS -> {
                Chips(Recurrence.HOUR_CHOICES, { "Every $it h" }, { it == Recurrence.hoursOf(s) }) {
                    s = s.copy(everyHours = it)
                }
                // Only digits are kept, at most four, so "12a" gives 12 and the largest value is
                // 9999; a blank field gives 0, which shows as empty and means ongoing.
                OutlinedTextField(
                    if (s.forDays > 0) s.forDays.toString() else "",
                    { s = s.copy(forDays = it.filter(Char::isDigit).take(4).toIntOrNull() ?: 0) },
                    label = { Text("For how many days (blank = ongoing)") },
                    singleLine = true, modifier = Modifier.fillMaxWidth()
                )
            }
            else -> Unit
        }
        Text(Recurrence.describe(s, use24), style = MaterialTheme.typography.bodyLarge)
        if (s.repeat == Repeat.HOURS) {
            Text("Doses each day: ${Recurrence.doseTimes(s, use24)}")
            val last = Recurrence.lastDose(s)
            if (last > 0) Text("Last dose: ${Recurrence.formatMoment(last, use24)}")
        }
        // A next run of 0, counted from now, is how Recurrence reports that no time is left; the
        // warning shows before Save.
        if (Recurrence.next(s, System.currentTimeMillis()) == 0L) Text(
            "This has no time left to run, so it is saved switched off.",
            color = MaterialTheme.colorScheme.error
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                // Save is refused with a toast only when the chosen method's type requires a
                // recipient and the recipient is blank.
                if (type != null && type.recipientRequired && s.recipient.isBlank()) {
                    ctx.toast("Enter the ${type.recipientLabel.lowercase()} first.")
                } else {
                    Repo.saveSchedule(ctx, s)
                    onClose()
                }
            }) { Text("Save") }
            OutlinedButton(onClose) { Text("Cancel") }
            // Delete is offered only for an existing schedule.
            if (!isNew) TextButton({ Repo.deleteSchedule(ctx, s.id); onClose() }) { Text("Delete") }
        }
    }
}

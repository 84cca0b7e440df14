/*
 * Draws two Compose screens: a history list of past sends, and a settings page for theme,
 * exact-alarm timing, battery settings, backup and restore, support and an About dialog. Each
 * history card can rebuild an editable Schedule through copyFromHistory and pass it to the
 * caller's onCopy, which saves nothing itself. On the settings page, changes are written through
 * Repo.setSettings, and chips and switches read back from data.settings. A backup is written from
 * Repo.exportBackup through a system save picker. A restore takes two steps: the chosen file is
 * first read into restoreText, which opens a confirm dialog, and only confirming calls
 * Repo.importBackup.
 */
package com.dralevia.readysendgo.ui

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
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
import com.dralevia.readysendgo.data.HistoryItem
import com.dralevia.readysendgo.data.Kind
import com.dralevia.readysendgo.data.Repeat
import com.dralevia.readysendgo.data.Repo
import com.dralevia.readysendgo.data.Schedule
import com.dralevia.readysendgo.send.Alarms

/**
 * Opened through openLink from both the Support card and the About dialog, so changing it here
 * changes both buttons.
 */
const val TIP_JAR_URL = "https://cash.app/\$ExampleTips"

/** Build a fresh schedule from a history item, ready to edit and save. */
internal fun copyFromHistory(h: HistoryItem, data: AppData): Schedule {
    // Prefer the original schedule by id; fall back to title and recipient.
    val src = data.schedules.firstOrNull { h.scheduleId != 0L && it.id == h.scheduleId }
        ?: data.schedules.firstOrNull { it.displayTitle() == h.title && it.recipient == h.recipient }
    // The method id comes from the first of the history item's id and the source schedule's id
    // that is not blank and still matches an existing method. If neither matches, it falls back to
    // a method whose name equals h.method, and then to "". For example, a history id for a deleted
    // method followed by a source id "m2" that still exists gives "m2".
    val methodId = listOf(h.methodId, src?.methodId ?: "").firstOrNull { s ->
        !s.isBlank() && data.methods.any { m -> m.id == s }
    } ?: data.methods.firstOrNull { m -> m.name == h.method }?.id ?: ""
    // A blank history message is filled from the source schedule. If there is no source schedule
    // either, the message stays "".
    val message = h.message.ifBlank { src?.message ?: "" }
    // Only the title comes from src when src is found. When there is no src and the message begins
    // with h.title (title "Hi", message "Hi there"), the title is left blank. Otherwise h.title is
    // kept. The copy is proposed for the next whole hour, its date and hour taken from one moment.
    val at = java.time.LocalDateTime.now().plusHours(1)
    return Schedule(
        id = System.currentTimeMillis(),
        title = src?.title
            ?: if (message.isNotBlank() && message.startsWith(h.title)) "" else h.title,
        message = message,
        subject = h.subject.ifBlank { src?.subject ?: "" },
        methodId = methodId,
        recipient = h.recipient,
        date = at.toLocalDate().toString(),
        time = String.format(java.util.Locale.US, "%02d:00", at.hour),
        kind = src?.kind ?: Kind.MESSAGE,
        name = src?.name ?: "",
        repeat = src?.repeat ?: Repeat.ONCE,
        weekdays = src?.weekdays ?: emptySet(),
        months = src?.months ?: emptySet(),
        everyHours = src?.everyHours ?: 0,
        forDays = src?.forDays ?: 0
    )
}

/**
 * Shows data.history in stored order, one card per item. The copy button hands a new Schedule to
 * onCopy rather than editing the history item.
 */
@Composable
fun HistoryScreen(data: AppData, onCopy: (Schedule) -> Unit) {
    // Follows the device's 12/24-hour preference.
    val use24 = DateFormat.is24HourFormat(LocalContext.current)
    var confirmClear by remember { mutableStateOf(false) }
    // An empty history shows only the explanatory text, and the early return below skips the list
    // entirely.
    if (data.history.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
            // The status words named here are the ones HistoryItemCardContent shows.
            Text(
                "Nothing has been sent yet. Every scheduled send and every test is " +
                    "listed here with its result: Sent, Failed, Missed, or Waiting for " +
                    "you to send.",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            TextButton({ confirmClear = true }) { Text("Clear history") }
        }
        items(
            count = data.history.size,
            contentType = HistoryItemsContentType(HistoryItemsNullContentType, data.history)
        ) { i ->
            ElevatedCard(Modifier.fillMaxWidth()) {
                HistoryItemCardContent(data.history[i], use24, onCopy, data)
            }
        }
        // Extra space after the last card, added on top of the list's bottom content padding.
        item { Spacer(Modifier.height(8.dp)) }
    }
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Clear the history?") },
            confirmButton = {
                TextButton({ Repo.clearHistory(); confirmClear = false }) { Text("Clear") }
            },
            dismissButton = { TextButton({ confirmClear = false }) { Text("Cancel") } }
        )
    }
}

/**
 * Draws a two-column label and value line for the About dialog. The label column has a fixed 88dp
 * width, so the values line up. Passing onClick makes the whole row tappable and draws the value
 * in the primary color. Without it the row is plain text.
 */
@Composable
private fun AboutRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    Row(
        if (onClick != null) Modifier.fillMaxWidth().clickable { onClick() }
        else Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            label, Modifier.width(88.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            value, style = MaterialTheme.typography.bodyMedium,
            color = if (onClick != null) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
fun MoreScreen(data: AppData, resumeTick: Int) {
    // Re-checked whenever resumeTick changes, since the permission can be
    // changed in Settings while the app is in the background.
    val ctx = LocalContext.current
    // The permission button and the status sentence below both read this cached value, so they
    // always agree.
    val exactOk = remember(resumeTick) { Alarms.canExact(ctx) }
    // The default name carries today's ISO date. The user's edits survive recomposition but not
    // leaving the screen.
    var backupName by remember { mutableStateOf("ReadySendGo-${java.time.LocalDate.now()}") }
    var restoreText by remember { mutableStateOf<String?>(null) } // non-null => confirm dialog
    var showAbout by remember { mutableStateOf(false) }
    // The callback gets null when the user cancels the picker. In that case nothing is written and
    // no toast appears.
    val saveBackup = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) {
            try {
                // The whole backup text is built by Repo.exportBackup and written in one go as
                // UTF-8 bytes.
                ctx.contentResolver.openOutputStream(uri)?.use { x ->
                    x.write(Repo.exportBackup().toByteArray(Charsets.UTF_8))
                }
                ctx.toast("Backup saved.")
            } catch (e: Exception) {
                // Any failure while opening or writing the file is shown with its message, or with
                // nothing after the colon when the exception has no message.
                ctx.toast("Could not save the backup: ${e.message ?: ""}")
            }
        }
    }
    // Reading the file only stores it; restoring waits for the confirm dialog below.
    val openBackup = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            try {
                // The whole file is read into memory and decoded as UTF-8. Setting restoreText to
                // a non-null value is what opens the confirm dialog further down.
                restoreText = ctx.contentResolver.openInputStream(uri)
                    ?.use { x -> x.readBytes().toString(Charsets.UTF_8) }
            } catch (e: Exception) {
                // A read failure leaves restoreText as it was, so no dialog appears.
                ctx.toast("Could not read that file.")
            }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp, 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SectionTitle("Appearance")
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each pair holds the stored theme value and its chip label. A chip is selected when
            // data.settings.theme equals its value, and tapping one saves a copy of the settings
            // with only the theme changed.
            listOf("system" to "Same as device", "light" to "Light", "dark" to "Dark")
                .forEach { (v, l) ->
                    FilterChip(
                        selected = data.settings.theme == v,
                        onClick = { Repo.setSettings(data.settings.copy(theme = v)) },
                        label = { Text(l) }
                    )
                }
        }

        SectionTitle("Sending on time")
        Text(
            if (exactOk) "Exact timing is allowed. Messages go out on the minute."
            else "Exact timing is not allowed yet. Messages may go out a few minutes late.",
            style = MaterialTheme.typography.bodyMedium
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Only offered on Android 12+ while exact alarms are not yet allowed.
            if (!exactOk && Build.VERSION.SDK_INT >= 31) Button({
                try {
                    // The package URI points the system screen at this app's own entry.
                    ctx.startActivity(
                        Intent(
                            "android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                            Uri.parse("package:${ctx.packageName}")
                        )
                    )
                } catch (e: Exception) {
                    // Without that screen, tell the user where the setting lives.
                    ctx.toast("Open Settings > Apps > Special app access > Alarms & reminders")
                }
            }) { Text("Allow exact timing") }
            // Opens this app's details page in system Settings. If that fails, the exception is
            // swallowed and nothing is shown.
            OutlinedButton({
                try {
                    ctx.startActivity(
                        Intent(
                            "android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:${ctx.packageName}")
                        )
                    )
                } catch (e: Exception) { }
            }) { Text("Unrestricted battery") }
        }
        // Shown in every case, whether or not exact timing is allowed.
        Text(
            "Tip: if messages arrive late, open App settings, then Battery, and choose " +
                "Unrestricted. The phone must be switched on at send time.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        SectionTitle("Backup and restore")
        Text(
            "A backup holds your messages, schedules and send methods in one file. " +
                "Save it on this device or straight to a cloud drive. " +
                "The Windows edition opens the same file.",
            style = MaterialTheme.typography.bodyMedium
        )
        // Suggested name for the backup file; the picker chooses where it goes.
        OutlinedTextField(
            value = backupName, onValueChange = { backupName = it },
            label = { Text("File name") }, singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The label and hint take the spare width through weight 1f, which keeps the switch on the
        // right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Include passwords and keys")
                Text(
                    "Off is safer. Passwords in a backup file are not protected.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Reflects data.settings.backupSecrets and saves any change at once through
            // Repo.setSettings.
            Switch(
                data.settings.backupSecrets,
                { on -> Repo.setSettings(data.settings.copy(backupSecrets = on)) }
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button({
                // Characters that are not allowed in file names become dashes.
                val clean = backupName.trim().replace(Regex("[\\\\/:*?\"<>|]"), "-")
                try {
                    // The name is only a suggestion passed to the save picker, and ".json" is
                    // always added. A name that is blank after cleaning falls back, so "   "
                    // becomes "ReadySendGo-backup.json".
                    saveBackup.launch(
                        "${clean.ifBlank { "ReadySendGo-backup" }}.json"
                    )
                } catch (e: Exception) {
                    ctx.toast("No file picker found on this device.")
                }
            }) { Text("Save backup file") }
            OutlinedButton({
                try {
                    // Several MIME types are accepted, so a backup that a storage provider labels
                    // as plain text or generic bytes can still be picked.
                    openBackup.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                } catch (e: Exception) {
                    ctx.toast("No file picker found on this device.")
                }
            }) { Text("Restore a backup") }
        }

        SectionTitle("Support")
        // Uses the theme's tertiary colors so the support card stands apart from the sections
        // above.
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "If this app has been helpful, consider leaving a tip to support its development.",
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    style = MaterialTheme.typography.bodyMedium
                )
                Button(
                    { openLink(ctx, TIP_JAR_URL) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                        contentColor = MaterialTheme.colorScheme.onTertiary
                    )
                ) { Text("Leave a tip") }
            }
        }
        // Only sets the flag. The About dialog is drawn after the main column when showAbout is
        // true.
        OutlinedButton({ showAbout = true }, Modifier.fillMaxWidth()) { Text("About Ready Send Go") }
        Spacer(Modifier.height(24.dp))
    }

    // Copied into a local val so it is a stable non-null String inside the dialog's lambdas, even
    // if restoreText changes later.
    val incoming = restoreText
    if (incoming != null) {
        // Dismissing by tapping outside or pressing back clears restoreText, just like Cancel, and
        // the file text is dropped.
        AlertDialog(
            onDismissRequest = { restoreText = null },
            title = { Text("Restore this backup?") },
            text = {
                Text(
                    "It overwrites your contacts, messages, schedules and send methods " +
                        "on this device. The current files are kept in a backup first, so a " +
                        "wrong restore can still be undone from Backup and restore."
                )
            },
            confirmButton = {
                TextButton({
                    try {
                        // Repo.importBackup returns the text to show. If it throws, its message is
                        // shown instead, with a generic fallback when there is no message.
                        ctx.toast(Repo.importBackup(ctx, incoming))
                    } catch (e: Exception) {
                        ctx.toast(e.message ?: "That file could not be restored.")
                    }
                    // Runs after success or failure alike, which closes the dialog and releases
                    // the file text.
                    restoreText = null
                }) { Text("Restore") }
            },
            dismissButton = { TextButton({ restoreText = null }) { Text("Cancel") } }
        )
    }
    // The About dialog reuses the tip link as its dismiss button, so Leave a tip does not close
    // the dialog. Only OK or tapping outside closes it.
    if (showAbout) {
        AlertDialog(
            onDismissRequest = { showAbout = false },
            title = { Text("Ready Send Go") },
            confirmButton = {
                TextButton({ showAbout = false }) { Text("OK") }
            },
            dismissButton = {
                TextButton({ openLink(ctx, TIP_JAR_URL) }) { Text("Leave a tip") }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Write it once. It sends itself on the day and time you choose.")
                    Spacer(Modifier.height(4.dp))
                    // Version and edition are fixed text here and are not read from the package at
                    // runtime.
                    AboutRow("Version", "1.0.7 (8)")
                    AboutRow("Edition", "Full (automatic SMS)")
                    AboutRow("Company", "Example Software LLC")
                    AboutRow("Developer", "Alex Sample")
                    // The website and email rows are the only clickable rows, which is why they
                    // are drawn in the primary color.
                    AboutRow(
                        "Website", "vendor.example",
                        onClick = { openLink(ctx, "https://vendor.example") }
                    )
                    AboutRow(
                        "Email", "support@vendor.example",
                        onClick = { openLink(ctx, "mailto:support@vendor.example?subject=Ready%20Send%20Go") }
                    )
                    // Read from the running device each time the dialog is drawn.
                    AboutRow("Android", "${Build.VERSION.RELEASE} on ${Build.MODEL}")
                    Spacer(Modifier.height(4.dp))
                    // Shown as small muted text under the details.
                    Text(
                        "Your messages, contacts and passwords stay on this device. " +
                            "Nothing is sent to Example Software.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        "© 2026 Example Software LLC",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        )
    }
}

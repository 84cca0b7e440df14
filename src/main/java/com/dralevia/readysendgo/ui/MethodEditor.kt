/*
 * Edits one send method. The name and a state map seeded from method.config hold every edit. For
 * each method type the editor shows text fields, switches, mail presets or a ringtone picker, and
 * each one writes string values into that map under the key its sender reads. Save copies the
 * method with the new name and map, so its id and other fields carry over, and passes the copy to
 * Repo.saveMethod; nothing is stored before that.
 */
package com.dralevia.readysendgo.ui

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import com.dralevia.readysendgo.data.Method
import com.dralevia.readysendgo.data.MethodType
import com.dralevia.readysendgo.data.Repo
import com.dralevia.readysendgo.send.Senders

/**
 * One tap on a preset fills host, port and security; its tip shows while the stored host matches.
 */
internal val MAIL_PRESETS = listOf(
    MailPreset("Gmail", "smtp.gmail.com", "465", "ssl", "Gmail needs an app password: Google Account > Security > App passwords."),
    MailPreset("Outlook", "smtp-mail.outlook.com", "587", "starttls", "Use your Microsoft account's email and password."),
    MailPreset("Yahoo", "smtp.mail.yahoo.com", "465", "ssl", "Yahoo needs an app password from Account security."),
    MailPreset("iCloud", "smtp.mail.me.com", "587", "starttls", "iCloud needs an app-specific password from your Apple Account."),
)

/**
 * Each pair holds the stored value first and the shown label second.
 */
private val SECURITY = listOf("ssl" to "SSL", "starttls" to "STARTTLS", "none" to "None")

/** Sets up or edits one send method: its name and the config keys its sender reads. */
@Composable
fun MethodEditor(method: Method, isNew: Boolean, onClose: () -> Unit) {
    val ctx = LocalContext.current
    var name by remember { mutableStateOf(method.name) }
    // Keys and values are both strings; switches store "true" or "false".
    val cfg = remember { mutableStateMapOf<String, String>().apply { putAll(method.config) } }

    // A missing key shows as an empty field, and typing stores the text as typed, blank included.
    @Composable
    fun Field(key: String, label: String, secret: Boolean = false) = OutlinedTextField(
        cfg[key] ?: "", { cfg[key] = it }, label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )

    // on is the value an unset key stands for, as the sender reads it.
    @Composable
    fun Toggle(key: String, label: String, on: Boolean) = Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        // With on true, an unset key reads as on and only "false" turns it off; with on false,
        // only "true" turns it on. For example, an unset vibrate shows on, which matches
        // AlarmRing.extras, where it vibrates unless the value is "false".
        Switch(if (on) cfg[key] != "false" else cfg[key] == "true", { cfg[key] = it.toString() })
    }

    // A cancelled picker, or a result with no picked URI, leaves the sound as it was.
    val pickSound = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val uri = r.data?.let { IntentCompat.getParcelableExtra(it, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java) }
            ?: return@rememberLauncherForActivityResult
        cfg["sound"] = uri.toString()
        // The title is kept for display only; a ringtone that can't be read leaves it empty, so
        // the button reads default alarm.
        cfg["soundName"] = RingtoneManager.getRingtone(ctx, uri)?.getTitle(ctx) ?: ""
    }

    EditorScaffold(if (isNew) "New send method" else method.type.label, onClose) {
        OutlinedTextField(
            name, { name = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        when (method.type) {
            MethodType.EMAIL -> {
                SectionTitle("Outgoing mail server")
                // A preset chip is marked when its host equals the stored host, even if port or
                // security have since been changed.
                Chips(MAIL_PRESETS, { it.name }, { it.host == cfg["host"] }) {
                    cfg["host"] = it.host; cfg["port"] = it.port; cfg["security"] = it.security
                }
                MAIL_PRESETS.firstOrNull { it.host == cfg["host"] }?.let {
                    Text(it.tip, style = MaterialTheme.typography.bodySmall)
                }
                Field("host", "Server (smtp.example.com)")
                Field("port", "Port (blank = 465 for SSL, else 587)")
                // A missing or blank security value counts as ssl here.
                Chips(SECURITY, { it.second }, { it.first == (cfg["security"] ?: "").ifBlank { "ssl" } }) {
                    cfg["security"] = it.first
                }
                Field("user", "User name")
                Field("pass", "Password", secret = true)
                Field("fromEmail", "From address")
                Field("fromName", "From name")
                Field("signature", "Signature")
                Toggle("selfSigned", "Accept self-signed certificate", false)
            }
            MethodType.TELEGRAM -> {
                Field("token", "Bot token", secret = true)
                Field("chatId", "Default chat ID")
            }
            MethodType.WEBHOOK -> Field("url", "Webhook address (https://…)")
            MethodType.WHATSAPP -> Toggle("business", "Use WhatsApp Business", false)
            MethodType.NOTIFY -> {
                Toggle("popup", "Pop up on the screen", true)
                // For this type, sound holds a switch value; for the alarm type the same key holds
                // the picked ringtone URI.
                Toggle("sound", "Sound", true)
                Toggle("vibrate", "Vibrate", true)
                Toggle("voice", "Read the message aloud", false)
            }
            MethodType.ALARM -> {
                OutlinedButton({
                    pickSound.launch(
                        Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                    )
                }) { Text("Sound: " + (cfg["soundName"] ?: "").ifBlank { "default alarm" }) }
                Toggle("vibrate", "Vibrate", true)
                // Stored as typed; AlarmRing.extras uses 10 when the value is not a whole number.
                Field("snoozeMin", "Snooze minutes (blank = 10)")
                Toggle("voice", "Read the message aloud first", false)
            }
            else -> Text("Nothing to set up: ${Senders.appName(method)} opens with the message ready.")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                // A blank name is saved as the type's label.
                Repo.saveMethod(method.copy(name = name.ifBlank { method.type.label }, config = cfg.toMap()))
                onClose()
            }) { Text("Save") }
            OutlinedButton(onClose) { Text("Cancel") }
            // Delete is offered only for a method that already exists.
            if (!isNew) TextButton({ Repo.deleteMethod(method.id); onClose() }) { Text("Delete") }
        }
    }
}

/*
 * Lists the send methods and lets each one be switched, edited or tested. MethodsScreen owns two
 * states that the card handlers share: pendingSms, the method waiting on a SEND_SMS answer, and
 * testing, the method whose Test panel replaces the list. The switch handler sets pendingSms and
 * launches the request. The launcher's callback reads and clears it, then saves that method
 * switched on, or opens the app's details screen when no method was waiting and the answer is no.
 * TestPanel sends through Senders on an IO thread, logs the result to History, shows it and
 * closes.
 */
package com.dralevia.readysendgo.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dralevia.readysendgo.data.AppData
import com.dralevia.readysendgo.data.HistoryItem
import com.dralevia.readysendgo.data.Method
import com.dralevia.readysendgo.data.MethodType
import com.dralevia.readysendgo.data.Repo
import com.dralevia.readysendgo.send.Senders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The Send Methods tab: a card for each method, or the Test panel for the method held in testing. */
@Composable
fun MethodsScreen(data: AppData, resumeTick: Int, onEdit: (Method) -> Unit) {
    val ctx = LocalContext.current
    val pendingSms = remember { mutableStateOf<Method?>(null) }
    val testing = remember { mutableStateOf<Method?>(null) }
    // Keyed on resumeTick, so the permission is read again whenever that tick changes, not only on
    // first show.
    var smsOk by remember(resumeTick) { mutableStateOf(Senders.hasSmsPermission(ctx)) }
    // The answer switches on the method that asked; refused from Fix, only App info can allow it.
    val askSms = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val m = pendingSms.value
        // Cleared first, so a later answer from the help button is not taken for this method.
        pendingSms.value = null
        smsOk = granted
        // A refusal while a method is waiting saves nothing, so that method keeps its stored
        // state.
        if (granted) m?.let { Repo.saveMethod(it.copy(enabled = true)) }
        else if (m == null) try {
            ctx.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
            )
        } catch (_: Exception) {
        }
    }
    // The help request leaves pendingSms empty, so a refusal from it leads to App info.
    val onSmsHelp = { askSms.launch(Manifest.permission.SEND_SMS) }
    // While a method is under test, its panel is returned in place of the list; closing the panel
    // clears testing.
    testing.value?.let { return TestPanel(it) { testing.value = null } }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 88.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(data.methods, key = { it.id }) { m ->
            val automatic = Senders.isAutomatic(ctx, m.type)
            // Only an enabled, automatic SMS method without the permission is flagged as blocked
            // on its card.
            val smsBlocked = m.enabled && automatic && m.type == MethodType.SMS && !smsOk
            ElevatedCard(Modifier.fillMaxWidth()) {
                MethodsScreenColumnContent(
                    m, m.isConfigured, onEdit, automatic, ctx, askSms, smsBlocked, pendingSms, onSmsHelp, testing
                )(this)
            }
        }
    }
}

/** Sends a test off the main thread, records its result in History and shows it. */
@Composable
private fun TestPanel(m: Method, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var recipient by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("This is a test from Ready Send Go.") }
    // Disables the button once a send starts, so one tap sends one test before the panel closes.
    var sending by remember { mutableStateOf(false) }
    // Back closes the panel instead of leaving the tab.
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().padding(16.dp, 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Test ${m.name}")
        if (m.type.usesRecipient) OutlinedTextField(
            recipient, { recipient = it }, label = { Text(m.type.recipientLabel) }, modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(message, { message = it }, label = { Text("Message") }, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                sending = true
                // Sent on an IO thread; the result is shown back on the main thread.
                scope.launch(ContextCompat.getMainExecutor(ctx).asCoroutineDispatcher()) {
                    val title = "Test: ${m.name}"
                    val r = withContext(Dispatchers.IO) {
                        Senders.send(ctx, m, recipient, title, message, title, 0L)
                    }
                    // The test is recorded whether it succeeded or not, with its ok flag and
                    // detail.
                    Repo.addHistory(
                        HistoryItem(System.currentTimeMillis(), title, m.name, recipient, r.ok, r.detail,
                            methodId = m.id, message = message)
                    )
                    ctx.toast((if (r.ok) "Done: " else "Not sent: ") + r.detail)
                    onClose()
                    // When the result carries an intent, it is started after the toast and the
                    // close.
                    r.launch?.let { ctx.startActivity(it) }
                }
            }, enabled = !sending) { Text("Send test") }
            OutlinedButton(onClose) { Text("Close") }
        }
    }
}

/** The type's badge in a small round mark: teal for methods that send by themselves. */
@Composable
internal fun MethodBadge(type: MethodType) {
    // The colours follow the type's automatic flag: primary container when it is set, secondary
    // container otherwise.
    val (bg, fg) = if (type.automatic) MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.onPrimaryContainer
    else MaterialTheme.colorScheme.secondaryContainer to MaterialTheme.colorScheme.onSecondaryContainer
    Box(Modifier.size(40.dp).background(bg, CircleShape), contentAlignment = Alignment.Center) {
        Text(type.badge, color = fg, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * The card's switch. Off saves the method off; on opens the set-up of an unconfigured method, asks
 * for SEND_SMS first for automatic SMS (the answer switches it on), and otherwise saves it on.
 */
internal class MethodsScreenSwitchHandler(
    private val method: Method,
    private val configured: Boolean,
    private val onEdit: (Method) -> Unit,
    private val automatic: Boolean,
    private val ctx: Context,
    private val askSms: ManagedActivityResultLauncher<String, Boolean>,
    private val pendingSms: MutableState<Method?>,
) : (Boolean) -> Unit {
    /**
     * The cases are checked in order. Turning off always saves. Turning on an unconfigured method
     * opens its editor before any permission check. Only a configured automatic SMS method without
     * SEND_SMS asks first.
     */
    override fun invoke(on: Boolean) {
        when {
            !on -> Repo.saveMethod(method.copy(enabled = false))
            // Saving the set-up switches it on.
            !configured -> onEdit(method.copy(enabled = true))
            // The method waits in pendingSms before the request, and askSms's callback saves it
            // switched on only when the permission is granted.
            automatic && method.type == MethodType.SMS && !Senders.hasSmsPermission(ctx) -> {
                pendingSms.value = method
                askSms.launch(Manifest.permission.SEND_SMS)
            }
            else -> Repo.saveMethod(method.copy(enabled = true))
        }
    }
}

/** The card's Edit / Set up button. */
internal class MethodsScreenEditClick(private val onEdit: (Method) -> Unit, private val method: Method) : () -> Unit {
    override fun invoke() = onEdit(method)
}

/** The card's Test button: the method's Test panel opens. */
internal class MethodsScreenTestClick(
    private val method: Method,
    private val testing: MutableState<Method?>,
) : () -> Unit {
    /**
     * Setting testing makes MethodsScreen return the Test panel on its next composition.
     */
    override fun invoke() {
        testing.value = method
    }
}

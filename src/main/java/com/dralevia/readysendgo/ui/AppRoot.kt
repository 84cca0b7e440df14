/*
 * Hosts the app's top level: a four-tab scaffold, and one overlay slot that replaces the whole
 * scaffold with the message or method editor when set. Tab screens and the floating button open an
 * editor by setting the overlay, and each editor clears it through its close callback, which
 * brings the tabs back. Adding a method first goes through a type-picker dialog, and that dialog
 * sets the overlay with a new method. On first composition it requests the notification permission
 * if Notify.allowed reports it missing.
 */
package com.dralevia.readysendgo.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.dralevia.readysendgo.data.AppData
import com.dralevia.readysendgo.data.Method
import com.dralevia.readysendgo.data.MethodType
import com.dralevia.readysendgo.data.Schedule
import com.dralevia.readysendgo.send.Notify
import java.time.LocalDate

/**
 * The index in tab picks both the entry here and the screen in the when below, so positions 0 to 3
 * must stay Messages, Send Methods, History, More.
 */
private val TABS = listOf(
    NavTab("Messages", "Scheduled messages", Icons.Filled.DateRange),
    NavTab("Send Methods", "How messages go out", Icons.AutoMirrored.Filled.Send),
    NavTab("History", "What was sent", Icons.AutoMirrored.Filled.List),
    NavTab("More", "Settings and backup", Icons.Filled.Settings),
)

/** The main screen: four tabs, with the message and method editors opened over them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoot(data: AppData, resumeTick: Int) {
    val ctx = LocalContext.current
    // Saveable, so the chosen tab survives activity recreation; the overlay and the dialog flag
    // use plain remember and are lost then.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var overlay by remember { mutableStateOf<Overlay?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Asked once a start: without it no notice shows, and the Notify and Alarm methods fail.
    val askNotify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on Unit, so the check runs once while AppRoot stays in composition; the launcher's
    // result is ignored.
    LaunchedEffect(Unit) {
        if (!Notify.allowed(ctx)) askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // While an overlay is set the scaffold is not composed at all, so the editor takes the whole
    // screen.
    when (val o = overlay) {
        is Overlay.EditMessage -> MessageEditor(data, o.schedule, o.isNew) { overlay = null }
        is Overlay.EditMethod -> MethodEditor(o.method, o.isNew) { overlay = null }
        null -> Scaffold(
            topBar = { TopAppBar(title = { Text(TABS[tab].title) }) },
            bottomBar = {
                NavigationBar {
                    TABS.forEachIndexed { i, t ->
                        NavigationBarItem(
                            selected = i == tab, onClick = { tab = i },
                            icon = { Icon(t.icon, null) }, label = { Text(t.label) }
                        )
                    }
                }
            },
            floatingActionButton = {
                if (tab < 2) FloatingActionButton({
                    // The button shows only on tabs 0 and 1. On Send Methods it opens the type
                    // dialog. On Messages it opens a new schedule whose id is the current time in
                    // milliseconds, dated today, on the first enabled method, or on "" when no
                    // method is enabled.
                    if (tab == 1) adding = true
                    else overlay = Overlay.EditMessage(
                        Schedule(
                            id = System.currentTimeMillis(),
                            date = LocalDate.now().toString(),
                            methodId = data.methods.firstOrNull { it.enabled }?.id ?: ""
                        ),
                        true
                    )
                }) { Icon(Icons.Filled.Add, if (tab == 1) "Add a send method" else "New message") }
            }
        ) { pad ->
            Box(Modifier.padding(pad)) {
                when (tab) {
                    0 -> MessagesScreen(data) { overlay = Overlay.EditMessage(it, false) }
                    1 -> MethodsScreen(data, resumeTick) { overlay = Overlay.EditMethod(it, false) }
                    // A history row's schedule opens as new, so the editor reads New message and
                    // offers no Delete.
                    2 -> HistoryScreen(data) { overlay = Overlay.EditMessage(it, true) }
                    else -> MoreScreen(data, resumeTick)
                }
            }
        }
    }
    if (adding) {
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text("Add a send method") },
            text = {
                Chips(MethodType.entries, { it.label }, { false }) { t ->
                    adding = false
                    // The id joins the lower-case type name and the current milliseconds, so SMS
                    // at 1234 gives "sms-1234"; the name starts as the type's label.
                    val m = Method("${t.name.lowercase()}-${System.currentTimeMillis()}", t, t.label)
                    overlay = Overlay.EditMethod(m, true)
                }
            },
            confirmButton = {},
            dismissButton = { TextButton({ adding = false }) { Text("Cancel") } }
        )
    }
}

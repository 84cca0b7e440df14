/*
 * Shows a full-screen alarm over the lock screen, with the current time, a title, a message, and
 * Dismiss and Snooze buttons, all built from the launching intent's extras. Both buttons pass that
 * same extras bundle to AlarmRing and then finish the screen. A weak reference in the companion
 * tracks the instance on display. It is set in onCreate and cleared in onDestroy, so
 * closeIfShowing can finish the screen from notification actions without keeping the activity
 * alive.
 */
package com.dralevia.readysendgo.send

import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralevia.readysendgo.data.Repo
import com.dralevia.readysendgo.ui.RsgTheme
import java.lang.ref.WeakReference
import java.util.Date

class AlarmActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered first so closeIfShowing can reach this screen; the weak reference lets a
        // destroyed activity still be collected.
        showing = WeakReference(this)

        // Show over the lock screen and turn the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and later use the activity methods; older releases get the same effect
            // through window flags.
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keeps the display on while the alarm is visible, on every API level.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Initialised here so Repo.data is ready to be collected for the theme below.
        Repo.init(applicationContext)

        // If there are no extras, an empty bundle is used, so the defaults below apply: title
        // "Alarm", an empty message and a 10-minute snooze. The empty bundle is also what the
        // buttons pass to AlarmRing.
        val x = intent.extras ?: Bundle()
        val title = x.getString("title") ?: "Alarm"
        val message = x.getString("message") ?: ""
        val snoozeMin = x.getInt("snoozeMin", 10)
        // Formatted once at creation in the device's 12- or 24-hour style, so the time shown does
        // not change while the screen stays open.
        val clock = DateFormat.getTimeFormat(this).format(Date())

        setContent {
            // Collected as state, so a theme change in Repo recomposes this screen.
            val data by Repo.data.collectAsState()
            // "dark" and "light" force the mode; any other value follows the system setting.
            RsgTheme(
                when (data.settings.theme) {
                    "dark" -> true; "light" -> false; else -> isSystemInDarkTheme()
                }
            ) {
                Surface(
                    Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    Column(
                        Modifier.fillMaxSize().padding(28.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Current time.
                        Text(
                            clock,
                            fontSize = 56.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.tertiary,
                        )
                        Spacer(Modifier.height(20.dp))
                        Text(
                            title,
                            style = MaterialTheme.typography.headlineMedium,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            message,
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(40.dp))
                        // Each button calls AlarmRing and then finishes this activity itself;
                        // onDestroy then clears the tracked reference.
                        Button(
                            onClick = { AlarmRing.dismiss(applicationContext, x); finish() },
                            modifier = Modifier.fillMaxWidth().height(64.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.tertiary,
                                contentColor = MaterialTheme.colorScheme.onTertiary,
                            ),
                        ) {
                            Text(
                                "Dismiss",
                                fontSize = 22.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Spacer(Modifier.height(14.dp))
                        // The label shows the snoozeMin extra, for example "Snooze 10 minutes"
                        // when the extra is absent.
                        OutlinedButton(
                            onClick = { AlarmRing.snooze(applicationContext, x); finish() },
                            modifier = Modifier.fillMaxWidth().height(64.dp),
                        ) { Text("Snooze $snoozeMin minutes", fontSize = 20.sp) }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // The reference is cleared only if it still points at this instance, so destroying an
        // older alarm screen does not drop a newer one that replaced it.
        if (showing?.get() === this) showing = null
        super.onDestroy()
    }

    companion object {
        /**
         * Null when no alarm screen has registered, or after it has been closed or destroyed.
         */
        private var showing: WeakReference<AlarmActivity>? = null

        /** Called from the notification actions so Dismiss/Snooze also close the full-screen alarm. */
        fun closeIfShowing() {
            // finish runs only if the referenced activity still exists; the reference is then
            // cleared at once instead of waiting for onDestroy.
            showing?.get()?.finish()
            showing = null
        }
    }
}

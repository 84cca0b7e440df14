/*
 * Draws the body of one method card in Compose: a header row with the method's badge, name, status
 * line and enable switch, then a right-aligned row of action buttons. The constructor captures
 * everything the card needs, and invoke lays it out each time composition calls it. Clicks go to
 * handler objects built from these values. The switch and test handlers also receive the
 * pendingSms and testing state holders, which the caller owns and shares.
 */
package com.dralevia.readysendgo.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralevia.readysendgo.data.Method

/**
 * Holds one method plus flags the caller has already worked out; configured, automatic and
 * smsBlocked drive the labels, the colours and which buttons appear.
 */
internal class MethodsScreenColumnContent(
    private val method: Method,
    private val configured: Boolean,
    private val onEdit: (Method) -> Unit,
    private val automatic: Boolean,
    private val ctx: Context,
    private val askSms: ManagedActivityResultLauncher<String, Boolean>,
    private val smsBlocked: Boolean,
    private val pendingSms: MutableState<Method?>,
    private val onSmsHelp: () -> Unit,
    private val testing: MutableState<Method?>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier
                .padding(
                    start = 14.dp,
                    end = 14.dp,
                    top = 12.dp,
                    bottom = 4.dp,
                ),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                MethodBadge(method.type)
                Spacer(Modifier.width(12.dp))
                // Weight 1f gives this text column the leftover width, so the switch stays at the
                // end of the row. The status colour is tertiary when setup is missing or SMS is
                // blocked. For example, configured true, smsBlocked false and automatic false give
                // "Reminds you, then you tap Send" in onSurfaceVariant.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = method.name,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Status line: blocked SMS wins over setup state, then delivery mode
                    Text(
                        text = if (smsBlocked) "Blocked: Android has not allowed SMS yet. Tap Fix." else if (!configured) "Needs setup" else if (automatic) "Sends by itself" else "Reminds you, then you tap Send",
                        color = if (!configured || smsBlocked) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The switch shows method.enabled and holds no state of its own. Its handler is
                // remembered against method, configured, onEdit, automatic, ctx and askSms, so a
                // new one is built only when one of those changes.
                Switch(
                    checked = method.enabled,
                    onCheckedChange = remember(method, configured, onEdit, automatic, ctx, askSms) {
                        MethodsScreenSwitchHandler(method, configured, onEdit, automatic, ctx, askSms, pendingSms)
                    },
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End,
            ) {
                // Fix appears only while SMS is blocked and passes the click straight to
                // onSmsHelp.
                if (smsBlocked) {
                    TextButton(
                        onClick = onSmsHelp,
                    ) {
                        Text("Fix")
                    }
                }
                TextButton(
                    onClick = remember(onEdit, method) { MethodsScreenEditClick(onEdit, method) },
                ) {
                    // An unconfigured method shows Set up here, and the Test button below is
                    // disabled.
                    Text(if (configured) "Edit" else "Set up")
                }
                // Test is enabled only when configured is true, and its handler receives the
                // shared testing holder along with the method.
                TextButton(
                    onClick = remember(method) { MethodsScreenTestClick(method, testing) },
                    enabled = configured,
                ) {
                    Text("Test")
                }
            }
        }
    }
}

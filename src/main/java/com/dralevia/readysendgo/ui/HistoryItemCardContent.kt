/*
 * Lays out one history entry as an icon beside a column of text, inside the caller's ColumnScope.
 * The entry's ok flag picks the icon, its tint and the text colors. The detail prefix picks the
 * status wording. The Copy button's click handler is a remembered HistoryCopyAction, so a Schedule
 * is built from the entry only when the user taps Copy, not on each recomposition.
 */
package com.dralevia.readysendgo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralevia.readysendgo.data.AppData
import com.dralevia.readysendgo.data.HistoryItem
import com.dralevia.readysendgo.data.Recurrence
import com.dralevia.readysendgo.data.Schedule

/** Body of a history card: status icon, outcome, title, time, route, detail and a copy action. */
@Composable
internal fun ColumnScope.HistoryItemCardContent(
    item: HistoryItem,
    use24: Boolean,
    onCopy: (Schedule) -> Unit,
    data: AppData,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon tint is primary for a successful entry and error otherwise; the status and
        // detail texts below repeat the same ok test rather than reading this value.
        val color = if (item.ok) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.error
        }
        Icon(
            imageVector = if (item.ok) Icons.Filled.CheckCircle else Icons.Filled.Warning,
            contentDescription = if (item.ok) "Sent" else "Problem",
            tint = color,
        )
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives the text column all the width left after the icon and the 10dp spacer,
        // so long titles wrap inside the row instead of overflowing it.
        Column(modifier = Modifier.weight(1f)) {
            // Successful entries whose detail starts with "Ready" still wait for the user to send them
            val status = if (item.ok && item.detail.startsWith("Ready")) {
                "Waiting for you to send"
            } else if (item.ok) {
                "Sent"
            } else if (item.detail.startsWith("Missed")) {
                "Missed"
            } else {
                "Failed"
            }

            // For example, ok=false with detail "Missed run" shows "Missed", while any other
            // failure shows "Failed". The label color follows only ok, so a waiting entry is
            // colored like a sent one.
            Text(
                text = status,
                color = if (item.ok) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.error
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                text = item.title,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = Recurrence.formatMoment(item.time, use24),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Blank parts are dropped before joining. Method "SMS" with a blank recipient gives
            // "SMS". Both present give "SMS to" plus the recipient. Both blank give an empty
            // string.
            val route = listOf(
                item.method,
                item.recipient,
            )
                .filter { it.isNotBlank() }
                .joinToString(" to ")
            // The route line is left out entirely when neither method nor recipient is set, so no
            // empty text row takes space.
            if (route.isNotBlank()) {
                Text(
                    text = route,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The detail text uses the error color for failed entries and the normal surface text
            // color for successful ones.
            Text(
                text = item.detail,
                color = if (item.ok) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.error
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(
                onClick = remember(onCopy, item, data) {
                    HistoryCopyAction(
                        onCopy = onCopy,
                        item = item,
                        data = data,
                    )
                },
            ) {
                Text("Copy")
            }
        }

    }
}

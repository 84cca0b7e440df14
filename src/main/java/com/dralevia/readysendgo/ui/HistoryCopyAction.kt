/*
 * No-argument callback that, when invoked, turns a history entry and app data into a Schedule via
 * copyFromHistory and hands it to onCopy.
 */
package com.dralevia.readysendgo.ui

import com.dralevia.readysendgo.data.AppData
import com.dralevia.readysendgo.data.HistoryItem
import com.dralevia.readysendgo.data.Schedule

internal class HistoryCopyAction(
    private val onCopy: (Schedule) -> Unit,
    private val item: HistoryItem,
    private val data: AppData,
) : () -> Unit {
    override fun invoke() {
        onCopy(copyFromHistory(item, data))
    }
}

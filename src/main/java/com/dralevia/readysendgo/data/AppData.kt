/*
 * All app state in one immutable value; every field defaults to empty.
 */
package com.dralevia.readysendgo.data

data class AppData(
    val schedules: List<Schedule> = emptyList(),
    val methods: List<Method> = emptyList(),
    val history: List<HistoryItem> = emptyList(),
    val settings: Settings = Settings(),
)

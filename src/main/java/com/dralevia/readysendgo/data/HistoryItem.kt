package com.dralevia.readysendgo.data

/** One entry in the send history; the trailing fields are optional. */
data class HistoryItem(
    val time: Long,
    val title: String,
    val method: String,
    val recipient: String,
    val ok: Boolean,
    val detail: String,
    val scheduleId: Long = 0,
    val methodId: String = "",
    val message: String = "",
    val subject: String = "",
)

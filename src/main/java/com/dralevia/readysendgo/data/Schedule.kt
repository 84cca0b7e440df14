package com.dralevia.readysendgo.data

/** A scheduled message. */
data class Schedule(
    val id: Long,
    /** Optional label for the schedule. */
    val title: String = "",
    val message: String = "",
    val subject: String = "",
    /** Outgoing method this message is delivered over (by id). */
    val methodId: String = "",
    /** The recipient address. */
    val recipient: String = "",
    val date: String = "",
    val time: String = "09:00",       // HH:mm
    val repeat: Repeat = Repeat.ONCE,
    val weekdays: Set<Int> = emptySet(),
    val months: Set<Int> = emptySet(),
    val enabled: Boolean = true,
    val nextRun: Long = 0L,
    val lastRun: Long = 0L,
    val lastStatus: String = "",
    /** MESSAGE / BIRTHDAY / ANNIVERSARY / MED_TAKE / MED_REFILL. */
    val kind: String = Kind.MESSAGE,
    /** Name substituted for "<name>" in the message. */
    val name: String = "",
    /** Medication "every N hours". */
    val everyHours: Int = 0,
    /** Number of days for the hourly series. */
    val forDays: Int = 0,
) {
    /** Message with the name substituted (template placeholder "<name>"). */
    fun finalMessage(): String = message.replace("<name>", name.trim())

    /** Title to show for this schedule. Falls back to the first line of the
     *  message, then a placeholder, so the list never shows a blank name. */
    fun displayTitle(): String =
        title.ifBlank { finalMessage().lineSequence().firstOrNull()?.take(40) ?: "" }
            .ifBlank { "Untitled message" }
}

package com.dralevia.readysendgo.data

/** How a [Schedule] repeats. */
enum class Repeat(val label: String) {
    ONCE("Once"),
    DAILY("Daily"),
    WEEKLY("Weekly"),
    MONTHLY("Monthly"),
    MONTH_FIRST("First day of month"),
    MONTH_LAST("Last day of month"),
    QUARTERLY("Quarterly"),
    BIANNUAL("Every 6 months"),
    YEARLY("Yearly"),
    /** Every N hours — the anchor sets the first dose time, doses follow
     * at that cadence, and [Schedule.forDays] caps the total run
     * (0 = ongoing). */
    HOURS("Every few hours");

    /**
     * STANDARD keeps declaration order but leaves out HOURS. A new calendar kind has to be added
     * here too, or it stays out of the list.
     */
    companion object {
        /** Standard kinds. Excludes [HOURS]. */
        val STANDARD: List<Repeat> =
            listOf(ONCE, DAILY, WEEKLY, MONTHLY, MONTH_FIRST, MONTH_LAST, QUARTERLY, BIANNUAL, YEARLY)
    }
}

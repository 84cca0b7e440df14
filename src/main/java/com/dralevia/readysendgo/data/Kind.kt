package com.dralevia.readysendgo.data

/** What a schedule is about: a plain [MESSAGE], an occasion or a medication
 *  reminder. */
object Kind {
    /**
     * These strings are stored as-is in a backup's "kind" field, so changing one makes old
     * backups' schedules show as "Message".
     */
    const val MESSAGE = "MESSAGE"
    const val BIRTHDAY = "BIRTHDAY"
    const val ANNIVERSARY = "ANNIVERSARY"
    const val MED_TAKE = "MED_TAKE"
    const val MED_REFILL = "MED_REFILL"

    fun label(k: String) = when (k) {
        BIRTHDAY -> "Birthday"
        ANNIVERSARY -> "Anniversary"
        MED_TAKE -> "Take"
        MED_REFILL -> "Refill"
        else -> "Message"
    }

    fun isOccasion(k: String) = k == BIRTHDAY || k == ANNIVERSARY
    fun isMed(k: String) = k == MED_TAKE || k == MED_REFILL

    /** Title a kind fills in on its own, from the name that goes with it. */
    fun autoTitle(k: String, name: String) = when (k) {
        BIRTHDAY -> "Birthday: $name"
        ANNIVERSARY -> "Anniversary: $name"
        MED_TAKE -> "Take $name"
        MED_REFILL -> "Refill $name"
        else -> ""
    }
}

package com.dralevia.readysendgo.data

/** App-level settings. */
data class Settings(
    val theme: String = "system",
    val backupSecrets: Boolean = false, // include secrets in backups
    // Reusable templates for the automatic message kinds.
    // Use "<name>" where the name should go, e.g. "Happy Birthday <name>!".
    val tplBirthday: String = "Happy Birthday <name>!",
    val tplAnniversary: String = "Happy Anniversary <name>!",
    val tplMedTake: String = "Time to take <name>.",
    val tplMedRefill: String = "Time to refill <name>.",
) {
    /** The reusable template for an auto "kind", or "" for any other kind. */
    fun template(kind: String): String = when (kind) {
        Kind.BIRTHDAY -> tplBirthday
        Kind.ANNIVERSARY -> tplAnniversary
        Kind.MED_TAKE -> tplMedTake
        Kind.MED_REFILL -> tplMedRefill
        else -> ""
    }
}

package com.dralevia.readysendgo.data

/** One configured way to send. */
data class Method(
    val id: String,
    val type: MethodType,
    val name: String,
    val enabled: Boolean = false,
    /** Setup values. Secret keys ("pass", "token", "url") are left out of a
     *  backup unless secrets are asked for. */
    val config: Map<String, String> = emptyMap()
) {
    /**
     * A missing key reads as "", so the isNotBlank checks treat it as unset.
     */
    fun cfg(key: String): String = config[key] ?: ""

    val isConfigured: Boolean
        get() = when (type) {
            MethodType.EMAIL -> cfg("host").isNotBlank() && cfg("user").isNotBlank()
                && cfg("pass").isNotBlank() && cfg("fromEmail").isNotBlank()
            MethodType.TELEGRAM -> cfg("token").isNotBlank()
            // Only the prefix is checked, so both http and https URLs count.
            MethodType.WEBHOOK -> cfg("url").startsWith("http")
            else -> true
        }

    companion object {
        val SECRET_KEYS = setOf("pass", "token", "url")
    }
}

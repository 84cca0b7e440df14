package com.dralevia.readysendgo.send

import android.content.Intent

/** Result of one delivery attempt. */
class SendResult(
    val ok: Boolean,
    val detail: String,
    val retry: Boolean = false,
    /** If the user must tap Send themselves (e.g. WhatsApp), the intent to open. */
    val launch: Intent? = null,
    /** Suppresses the "Sent" confirmation notification. */
    val quiet: Boolean = false
)

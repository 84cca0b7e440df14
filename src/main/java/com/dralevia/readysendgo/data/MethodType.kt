package com.dralevia.readysendgo.data

/** What kind of destination a method is, and whether it goes out automatically. */
enum class MethodType(
    val label: String,
    val badge: String,
    /** Can this method be sent in the background, with nobody at the keyboard? */
    val automatic: Boolean,
    /** How the "who is it for" field is labelled for this method. */
    val recipientLabel: String,
    val recipientRequired: Boolean
) {
    /**
     * Constant names are written to backups as the method type, and a renamed constant makes
     * restore drop those methods.
     */
    SMS("Text message (SMS)", "SMS", automatic = true, "Phone number", recipientRequired = true),
    EMAIL("Email (SMTP)", "@", automatic = true, "Email address", recipientRequired = true),
    /**
     * WHATSAPP, MESSENGER and SHARE are the types that cannot go out in the background.
     */
    WHATSAPP("WhatsApp", "WA", automatic = false, "Phone number with country code", recipientRequired = false),
    MESSENGER("Facebook Messenger", "FB", automatic = false, "Who is it for? (a note for you)", recipientRequired = false),
    TELEGRAM("Telegram bot", "TG", automatic = true, "Chat ID (blank = the default one)", recipientRequired = false),
    WEBHOOK("Webhook (Discord, Slack, other)", "{ }", automatic = true, "Not needed for webhooks", recipientRequired = false),
    SHARE("Any other app (Share)", "→", automatic = false, "Who is it for? (a note for you)", recipientRequired = false),
    /** A local, on-device notification: no message leaves the phone, so "who is it
     *  for?" has no meaning here. */
    NOTIFY("Notify on this device", "!", automatic = true, "Not needed", recipientRequired = false),
    /** A local alarm on this device. */
    ALARM("Alarm on this device", "ALM", automatic = true, "Not needed", recipientRequired = false);

    /**
     * False exactly for the three types whose recipient label says it isn't needed.
     */
    val usesRecipient: Boolean get() = this != WEBHOOK && this != NOTIFY && this != ALARM
}

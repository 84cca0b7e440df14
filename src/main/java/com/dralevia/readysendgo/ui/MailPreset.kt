package com.dralevia.readysendgo.ui

// Outgoing-mail server defaults.
internal class MailPreset(val name: String, val host: String, val port: String, val security: String, val tip: String)

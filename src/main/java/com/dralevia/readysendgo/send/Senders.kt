/*
 * Sends one message through a configured delivery method and reports the outcome as a SendResult
 * instead of throwing. send chooses the route from the method's type. SMS goes straight to
 * SmsManager when the device has telephony, email goes over SMTP with JavaMail, and Telegram and
 * webhooks go through the shared post helper. Notifications and alarms are raised on this device
 * through Notify, and any other type becomes an assisted send that returns an intent for the
 * person to finish. Connection failures and 5xx answers set the third SendResult argument to true,
 * which marks them as worth retrying. The object keeps no state between calls.
 */
package com.dralevia.readysendgo.send

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import com.dralevia.readysendgo.data.Method
import com.dralevia.readysendgo.data.MethodType
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.Properties
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.PasswordAuthentication
import javax.mail.AuthenticationFailedException
import javax.mail.SendFailedException
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.net.ssl.SSLException
import org.json.JSONObject

object Senders {
    /**
     * SMS counts as automatic only when the device reports the telephony feature, and permission
     * is checked separately in sms. Every other type uses its own automatic flag.
     */
    fun isAutomatic(ctx: Context, type: MethodType): Boolean = when (type) {
        MethodType.SMS -> ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        else -> type.automatic
    }

    /**
     * sms checks this before it touches SmsManager, so a missing grant becomes a readable failure
     * rather than a platform exception.
     */
    fun hasSmsPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Splits on commas, semicolons or newlines, trims each piece and drops blanks, so "a, b;;\n c"
     * gives [a, b, c] and blank input gives an empty list.
     */
    private fun splitList(s: String): List<String> =
        s.split(',', ';', '\n').map { it.trim() }.filter { it.isNotEmpty() }

    fun send(ctx: Context, m: Method, recipient: String, subject: String, message: String,
             title: String, scheduleId: Long): SendResult =
        try {
            when (m.type) {
                MethodType.SMS ->
                    if (isAutomatic(ctx, MethodType.SMS)) sms(ctx, recipient, message, title, scheduleId)
                    else assisted(ctx, m, recipient, message)
                // A blank subject is replaced by the title, so email always has a subject line.
                MethodType.EMAIL -> email(m, recipient,
                    if (subject.isBlank()) title else subject, message)
                MethodType.TELEGRAM -> telegram(m, recipient, message)
                MethodType.WEBHOOK -> webhook(m, message)
                MethodType.NOTIFY -> notifyDevice(ctx, m, title, message, scheduleId)
                MethodType.ALARM -> alarm(ctx, m, title, message, scheduleId)
                else -> assisted(ctx, m, recipient, message)
            }
        } catch (e: Exception) {
            // An exception without a message is reported by its class name, for example
            // "NullPointerException".
            SendResult(false, e.message ?: e.javaClass.simpleName)
        }

    // ── SMS ──────────────────────────────────────────────────────────────────
    private fun sms(ctx: Context, recipient: String, message: String,
                    title: String, scheduleId: Long): SendResult {
        if (!hasSmsPermission(ctx)) {
            return SendResult(false,
                "Android has not allowed SMS for this app. Open Ready Send Go and tap Fix " +
                "on the Messages screen.")
        }
        val numbers = splitList(recipient)
        if (numbers.isEmpty()) return SendResult(false, "No phone number.")
        // From API 31 on, the manager comes from the system service, which can be null. Older
        // versions use the deprecated default instance.
        val sm: SmsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ctx.getSystemService(SmsManager::class.java)
                ?: return SendResult(false, "This device cannot send SMS.")
        else @Suppress("DEPRECATION") SmsManager.getDefault()

        for ((n, number) in numbers.withIndex()) {
            // The text is cut into SMS-sized parts, so a long message goes out as one multipart
            // send.
            val parts = sm.divideMessage(message)
            // A per-recipient result report, attached to the last part only.
            val report = Intent(ctx, SmsResultReceiver::class.java)
                .putExtra("title", title).putExtra("number", number).putExtra("id", scheduleId)
            val pending = ArrayList<PendingIntent?>()
            // The list holds one entry per part, and only the last entry is non-null, so the
            // receiver fires once per recipient after the final part is sent.
            for (i in parts.indices) {
                pending += if (i < parts.size - 1) null
                else PendingIntent.getBroadcast(ctx,
                    ((scheduleId + n * 31 + System.currentTimeMillis()) % Int.MAX_VALUE).toInt(),
                    report, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
            }
            // The list is passed as the sent intents, and delivery reports are not requested.
            sm.sendMultipartTextMessage(number, null, parts, pending, null)
        }
        // Success here only means the text was handed to the radio. The real outcome reaches
        // SmsResultReceiver later.
        return SendResult(true, "Text handed to the phone for ${numbers.joinToString(", ")}")
    }

    // ── Shown on this device: text, and read aloud if ticked ─────────────────
    private fun notifyDevice(ctx: Context, m: Method, title: String,
                             message: String, scheduleId: Long): SendResult {
        if (!Notify.allowed(ctx)) {
            return SendResult(false,
                "Notifications are turned off for Ready Send Go. Turn them on in the phone's " +
                "Settings > Apps > Ready Send Go.")
        }
        // Config values are strings. Sound, popup and vibrate are on unless set exactly to
        // "false", while voice is off unless set exactly to "true".
        val sound = m.cfg("sound") != "false"
        Notify.alert(ctx, scheduleId, title, message,
            m.cfg("popup") != "false", sound, m.cfg("vibrate") != "false")

        var spoke = ""
        if (m.cfg("voice") == "true") {
            // This blocks the calling thread for 1.5 seconds, and only when an alert sound was
            // requested.
            if (sound) Thread.sleep(1500)     // let the alert's own sound finish first
            spoke = if (Speaker.speak(ctx, message)) " and read aloud"
                    else " (the voice was not available)"
        }
        return SendResult(true, "Shown on this device$spoke", quiet = true)
    }

    // ── ALARM ────────────────────────────────────────────────────────────────
    private fun alarm(ctx: Context, m: Method, title: String,
                      message: String, scheduleId: Long): SendResult {
        if (!Notify.allowed(ctx)) {
            return SendResult(false,
                "Notifications are turned off for Ready Send Go, so the alarm cannot ring. Turn " +
                "them on in the phone's Settings > Apps > Ready Send Go.")
        }
        var spoke = ""
        if (m.cfg("voice") == "true") {
            // Speech runs before the alarm is raised, which matches the wording of the result
            // text.
            spoke = if (Speaker.speak(ctx, message, true))
                " after reading the message aloud" else " (the voice was not available)"
        }
        Notify.alarm(ctx, AlarmRing.extras(scheduleId, title, message, m))
        return SendResult(true, "Alarm rang on this device$spoke", quiet = true)
    }

    // ── EMAIL ────────────────────────────────────────────────────────────────
    private fun email(m: Method, recipient: String, subject: String, message: String): SendResult {
        // This returns before building any mail session when the method lacks its settings.
        if (!m.isConfigured) return SendResult(false, "Email is not set up yet.")
        val to = splitList(recipient)
        if (to.isEmpty()) return SendResult(false, "No email address.")

        // Security defaults to "ssl". Any value other than "ssl" or "starttls" leaves the
        // connection unencrypted.
        val security = m.cfg("security").ifBlank { "ssl" }
        val props = Properties().apply {
            put("mail.smtp.host", m.cfg("host").trim())
            // With no port set, ssl uses 465 and every other mode uses 587.
            put("mail.smtp.port", m.cfg("port").ifBlank { if (security == "ssl") "465" else "587" })
            put("mail.smtp.auth", "true")
            // Timeouts are in milliseconds: 15 s to connect and 20 s to read or write, so a silent
            // server fails instead of hanging.
            put("mail.smtp.connectiontimeout", "15000")
            put("mail.smtp.timeout", "20000")
            put("mail.smtp.writetimeout", "20000")
            if (security == "ssl") put("mail.smtp.ssl.enable", "true")
            else if (security == "starttls") {
                put("mail.smtp.starttls.enable", "true")
                // Requiring STARTTLS makes the send fail when the server does not offer it, rather
                // than continuing in clear text.
                put("mail.smtp.starttls.required", "true")
            }
            // Only when the person has ticked "Accept self-signed certificate".
            if (m.cfg("selfSigned") == "true") put("mail.smtp.ssl.trust", m.cfg("host").trim())
        }
        val user = m.cfg("user").trim()
        val pass = m.cfg("pass")
        // Because mail.smtp.auth is true, JavaMail asks this authenticator for the stored user
        // name and password when it logs in.
        val session = Session.getInstance(props, object : Authenticator() {
            override fun getPasswordAuthentication() =
                PasswordAuthentication(user, pass)
        })
        return try {
            val msg = MimeMessage(session)
            val name = m.cfg("fromName").trim()
            if (name.isEmpty()) msg.setFrom(InternetAddress(m.cfg("fromEmail").trim()))
            else msg.setFrom(InternetAddress(m.cfg("fromEmail").trim(), name, "UTF-8"))
            // The cleaned list is rejoined with commas so that one parse call yields every TO
            // address.
            msg.setRecipients(Message.RecipientType.TO,
                InternetAddress.parse(to.joinToString(",")))
            msg.setSubject(subject, "UTF-8")
            val sig = m.cfg("signature").trim()
            // A signature is appended after a blank line, and only when one is set.
            msg.setText(if (sig.isEmpty()) message else "$message\n\n$sig", "UTF-8")
            msg.sentDate = Date()
            Transport.send(msg)
            SendResult(true, "Email sent to $recipient")
        } catch (e: AuthenticationFailedException) {
            SendResult(false, "The mail server rejected the user name or password. " +
                "(Gmail needs an app password, not your normal one.)")
        } catch (e: SendFailedException) {
            SendResult(false, "The mail server refused the message: ${e.message ?: ""}")
        } catch (e: MessagingException) {
            val why = e.message ?: ""
            // Matching "certificat" covers "certificate" and "certification". Certificate failures
            // are not marked for retry because retrying will not change them.
            if (why.contains("certificat", ignoreCase = true) || e.cause is SSLException) {
                SendResult(false, "The mail server's security certificate was not accepted. " +
                    "If you trust this server, turn on \"Accept self-signed certificate\" in its " +
                    "settings. $why")
            } else {
                // Network trouble is worth retrying later.
                SendResult(false, "Could not reach the mail server: $why", true)
            }
        }
    }

    // ── HTTP POST ────────────────────────────────────────────────────────────
    private fun post(url: String, body: String, contentType: String): Pair<Int, String> {
        // Shared by Telegram and webhooks. It returns the status code and response body, and the
        // connection is always closed in finally.
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 20000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", contentType)
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading the response code sends the request and waits for the answer.
            val code = conn.responseCode
            // Success bodies come from inputStream and others from errorStream, which may be null.
            // Any read failure yields an empty string, so the status code still comes back.
            val text = try {
                (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.readText().orEmpty()
            } catch (e: Exception) { "" }
            return code to text
        } finally { conn.disconnect() }
    }

    // ── TELEGRAM ─────────────────────────────────────────────────────────────
    /** Telegram's Bot API, unless the system property readysendgo.telegram names another one. */
    private fun telegramApi(): String =
        System.getProperty("readysendgo.telegram") ?: "https://api.telegram.org"

    /**
     * The token goes into the request path as it is, and the chat ID and text go into a form body.
     */
    private fun telegram(m: Method, recipient: String, message: String): SendResult {
        val token = m.cfg("token").trim()
        // A chat ID on the entry beats the one typed at set-up.
        val chat = recipient.trim().ifBlank { m.cfg("chatId").trim() }
        if (token.isEmpty()) return SendResult(false, "Telegram bot token is missing.")
        if (chat.isEmpty()) return SendResult(false, "Telegram chat ID is missing.")
        return try {
            // URLEncoder turns spaces into '+', which form decoding on the server reads back as
            // spaces.
            val body = "chat_id=" + URLEncoder.encode(chat, "UTF-8") +
                "&text=" + URLEncoder.encode(message, "UTF-8")
            val (code, resp) = post(telegramApi() + "/bot$token/sendMessage", body,
                "application/x-www-form-urlencoded")
            if (code in 200..299) SendResult(true, "Telegram message sent")
            else {
                // A Telegram error body carries a "description" field. A body that is not JSON
                // just leaves the reason empty.
                val why = try { JSONObject(resp).optString("description") } catch (e: Exception) { "" }
                // Only 5xx answers are marked for retry. A 4xx, such as a bad token or chat ID,
                // will fail again the same way.
                SendResult(false, "Telegram said no ($code). $why", code >= 500)
            }
        } catch (e: IOException) {
            // This also catches timeouts and a malformed address, since MalformedURLException is
            // an IOException.
            SendResult(false, "No connection to Telegram: ${e.message ?: ""}", true)
        }
    }

    // ── WEBHOOK ──────────────────────────────────────────────────────────────
    private fun webhook(m: Method, message: String): SendResult {
        val url = m.cfg("url").trim()
        // Only the prefix is checked, so both http and https addresses pass.
        if (!url.startsWith("http")) return SendResult(false, "Webhook address is missing.")
        val json = JSONObject()
        // The payload field is chosen by a substring of the URL, and "discord" is tested first.
        // Unknown services receive all three fields, so the receiver can read whichever one it
        // expects.
        when {
            url.contains("discord") -> json.put("content", message)
            url.contains("slack") -> json.put("text", message)
            else -> json.put("text", message).put("content", message).put("message", message)
        }
        return try {
            val (code, resp) = post(url, json.toString(), "application/json; charset=utf-8")
            if (code in 200..299) SendResult(true, "Webhook delivered")
            else SendResult(false, "The webhook answered $code. ${resp.take(120)}", code >= 500)
        } catch (e: IOException) {
            SendResult(false, "No connection to the webhook: ${e.message ?: ""}", true)
        }
    }

    // ── Assisted sends ───────────────────────────────────────────────────────
    fun appName(m: Method): String = when (m.type) {
        MethodType.SMS -> "your texting app"; MethodType.WHATSAPP -> "WhatsApp"
        MethodType.MESSENGER -> "Messenger"; else -> "the app you choose"
    }

    private fun installed(ctx: Context, pkg: String): Boolean = try {
        // Any lookup failure, such as a package that is not found, counts as not installed.
        ctx.packageManager.getPackageInfo(pkg, 0); true } catch (e: Exception) { false }

    /** The intent an assisted send opens for the person to finish sending. */
    fun launchIntent(ctx: Context, m: Method, recipient: String, message: String): Intent {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, message)
        val intent = when (m.type) {
            // The numbers are joined with ';' and URI-encoded into an smsto address, and the body
            // is prefilled through the sms_body extra.
            MethodType.SMS -> Intent(Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + Uri.encode(splitList(recipient).joinToString(";"))))
                .putExtra("sms_body", message)
            MethodType.WHATSAPP -> {
                // Only digits are kept, so "+1 (555) 010-2000" becomes "15550102000" for the wa.me
                // link.
                val digits = recipient.filter { it.isDigit() }
                // The business option prefers the business app but falls back to regular WhatsApp
                // when it is not installed.
                val pkg = if (m.cfg("business") == "true") {
                    if (installed(ctx, "com.whatsapp.w4b")) "com.whatsapp.w4b" else "com.whatsapp"
                } else "com.whatsapp"
                // Without a number, the text is shared to WhatsApp directly if it is installed, or
                // through a chooser otherwise.
                if (digits.isEmpty()) {
                    if (installed(ctx, pkg)) share.setPackage(pkg) else Intent.createChooser(share, "Send with")
                } else {
                    // With a number, the wa.me link opens the chat. When the app is missing, no
                    // package is set and any handler, such as a browser, can open it.
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$digits?text=" + Uri.encode(message)))
                        .apply { if (installed(ctx, pkg)) setPackage(pkg) }
                }
            }
            MethodType.MESSENGER ->
                if (installed(ctx, "com.facebook.orca")) share.setPackage("com.facebook.orca")
                else Intent.createChooser(share, "Send with")
            else -> Intent.createChooser(share, "Send with")
        }
        // NEW_TASK lets the intent start from a non-Activity context. On a chooser, the flag
        // applies to the chooser itself.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * This starts nothing itself. The caller receives the intent in launch, and success only means
     * the intent is ready, not that the message was sent.
     */
    private fun assisted(ctx: Context, m: Method, recipient: String, message: String): SendResult {
        val intent = launchIntent(ctx, m, recipient, message)
        return SendResult(true,
            "Ready. Waiting for you to tap Send in ${appName(m)}.", launch = intent)
    }
}

/*
 * Turns the app's whole state into one JSON backup object and reads such a backup back; that state
 * is the settings, the sending methods, the schedules and, optionally, the history. toJson writes
 * every field of each record under a "format" marker. fromJson checks that marker, then rebuilds
 * each record with lenient opt lookups, so missing fields take defaults. Entries that are not JSON
 * objects, or methods with an unknown type, are skipped instead of failing the restore. Secret
 * method settings are left out unless asked for, so a restored method can lack them.
 */
package com.dralevia.readysendgo.data

import org.json.JSONArray
import org.json.JSONObject

/** Backup / restore format. */
object Json {
    const val VERSION = 1
    /**
     * fromJson requires this exact value in "format" and rejects any other file.
     */
    const val FORMAT = "ReadySendGo"

    /**
     * When includeHistory is false the "history" key is left out entirely, and restoring that file
     * gives an empty history list.
     */
    fun toJson(d: AppData, includeSecrets: Boolean, includeHistory: Boolean = true): JSONObject =
        JSONObject().apply {
            put("format", FORMAT)
            put("version", VERSION)
            put(
                "settings", JSONObject()
                    .put("theme", d.settings.theme)
                    .put("backupSecrets", d.settings.backupSecrets)
                    .put("tplBirthday", d.settings.tplBirthday)
                    .put("tplAnniversary", d.settings.tplAnniversary)
                    .put("tplMedTake", d.settings.tplMedTake)
                    .put("tplMedRefill", d.settings.tplMedRefill)
            )
            put("methods", JSONArray().apply {
                d.methods.forEach { m ->
                    val cfg = JSONObject()
                    // Keys listed in Method.SECRET_KEYS are dropped unless includeSecrets is true.
                    // For example, an EMAIL config of host, user and pass exports only host and
                    // user, and after restore isConfigured is false because pass is blank.
                    for ((k, v) in m.config) {
                        val secret = k in Method.SECRET_KEYS
                        if (secret && !includeSecrets) continue
                        cfg.put(k, v)
                    }
                    put(
                        JSONObject()
                            .put("id", m.id).put("type", m.type.name).put("name", m.name)
                            .put("enabled", m.enabled).put("config", cfg)
                    )
                }
            })
            put("schedules", JSONArray().apply {
                // Weekday and month sets are written as sorted arrays, so {5, 1, 3} becomes [1, 3,
                // 5] and repeated exports of the same data match.
                d.schedules.forEach { s ->
                    put(
                        JSONObject()
                            .put("id", s.id).put("title", s.title).put("message", s.message)
                            .put("subject", s.subject).put("methodId", s.methodId)
                            .put("recipient", s.recipient).put("date", s.date).put("time", s.time)
                            .put("repeat", s.repeat.name)
                            .put("weekdays", JSONArray(s.weekdays.sorted()))
                            .put("months", JSONArray(s.months.sorted()))
                            .put("enabled", s.enabled).put("nextRun", s.nextRun)
                            .put("lastRun", s.lastRun).put("lastStatus", s.lastStatus)
                            .put("kind", s.kind).put("name", s.name)
                            .put("everyHours", s.everyHours).put("forDays", s.forDays)
                    )
                }
            })
            // The history key is written only when includeHistory is true.
            if (includeHistory) put("history", JSONArray().apply {
                d.history.forEach { h ->
                    put(
                        JSONObject()
                            .put("time", h.time).put("title", h.title).put("method", h.method)
                            .put("recipient", h.recipient).put("ok", h.ok).put("detail", h.detail)
                            .put("scheduleId", h.scheduleId).put("methodId", h.methodId)
                            .put("message", h.message).put("subject", h.subject)
                    )
                }
            })
        }

    /**
     * A missing array gives an empty set. Entries that are not numbers are read as 0 by optInt,
     * and duplicates collapse into one.
     */
    private fun JSONArray?.intSet(): Set<Int> {
        val out = mutableSetOf<Int>()
        this?.let { for (i in 0 until it.length()) out.add(it.optInt(i)) }
        return out
    }

    /** Parse a backup. Throws IllegalArgumentException on a file that isn't ours. */
    fun fromJson(text: String): AppData {
        // Any parse failure, including text that is not a JSON object, becomes the same
        // IllegalArgumentException, so callers only handle one error type.
        val root = try { JSONObject(text) } catch (e: Exception) {
            throw IllegalArgumentException("This file is not a Ready Send Go backup.")
        }
        if (root.optString("format") != FORMAT) {
            throw IllegalArgumentException("This file is not a Ready Send Go backup.")
        }
        // The settings object may be absent. Then st is null and each field falls back: theme to
        // "system", backupSecrets to false, and each template to the value of a fresh Settings.
        val st = root.optJSONObject("settings")
        val def = Settings()
        val settings = Settings(
            theme = st?.optString("theme", "system") ?: "system",
            backupSecrets = st?.optBoolean("backupSecrets", false) ?: false,
            tplBirthday = st.fromJsonText("tplBirthday", def.tplBirthday),
            tplAnniversary = st.fromJsonText("tplAnniversary", def.tplAnniversary),
            tplMedTake = st.fromJsonText("tplMedTake", def.tplMedTake),
            tplMedRefill = st.fromJsonText("tplMedRefill", def.tplMedRefill)
        )
        val methods = mutableListOf<Method>()
        root.optJSONArray("methods")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                // An unknown or missing type name makes valueOf throw, and that whole method entry
                // is skipped.
                val type = try { MethodType.valueOf(o.optString("type")) } catch (e: Exception) { continue }
                val cfg = mutableMapOf<String, String>()
                o.optJSONObject("config")?.let { c ->
                    val keys = c.keys()
                    // Every config value is read back as a string, whatever JSON type it was
                    // stored as.
                    while (keys.hasNext()) { val k = keys.next(); cfg[k] = c.optString(k) }
                }
                // A missing name falls back to the type's label, and a missing enabled flag means
                // disabled.
                methods.add(Method(o.optString("id"), type, o.optString("name", type.label), o.optBoolean("enabled", false), cfg))
            }
        }
        val schedules = mutableListOf<Schedule>()
        root.optJSONArray("schedules")?.let { a ->
            for (i in 0 until a.length()) {
                // Missing schedule fields get defaults: time "09:00", enabled true, and 0 or ""
                // for numbers and text. An unreadable repeat becomes ONCE, and a missing or blank
                // kind becomes MESSAGE.
                val o = a.optJSONObject(i) ?: continue
                schedules.add(
                    Schedule(
                        id = o.optLong("id"),
                        title = o.optString("title"),
                        message = o.optString("message"),
                        subject = o.optString("subject"),
                        methodId = o.optString("methodId"),
                        recipient = o.optString("recipient"),
                        date = o.optString("date"),
                        time = o.optString("time", "09:00"),
                        repeat = try { Repeat.valueOf(o.optString("repeat")) } catch (e: Exception) { Repeat.ONCE },
                        weekdays = o.optJSONArray("weekdays").intSet(),
                        months = o.optJSONArray("months").intSet(),
                        enabled = o.optBoolean("enabled", true),
                        nextRun = o.optLong("nextRun"),
                        lastRun = o.optLong("lastRun"),
                        lastStatus = o.optString("lastStatus"),
                        kind = o.optString("kind", Kind.MESSAGE).ifBlank { Kind.MESSAGE },
                        name = o.optString("name"),
                        everyHours = o.optInt("everyHours"),
                        forDays = o.optInt("forDays")
                    )
                )
            }
        }
        val history = mutableListOf<HistoryItem>()
        // With no history array, for example an export made with includeHistory false, the
        // restored history is empty.
        root.optJSONArray("history")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                history.add(
                    HistoryItem(
                        o.optLong("time"), o.optString("title"), o.optString("method"),
                        o.optString("recipient"), o.optBoolean("ok"), o.optString("detail"),
                        o.optLong("scheduleId"), o.optString("methodId"),
                        o.optString("message"), o.optString("subject")
                    )
                )
            }
        }
        // The lists are passed in schedules, methods, history order, which differs from the order
        // the keys are written.
        return AppData(schedules, methods, history, settings)
    }

    /**
     * A null settings object, a missing key or a blank value all give the fallback; a stored
     * template of "   " restores as the default template.
     */
    private fun JSONObject?.fromJsonText(key: String, fallback: String): String =
        this?.optString(key, fallback)?.takeIf { it.isNotBlank() } ?: fallback
}

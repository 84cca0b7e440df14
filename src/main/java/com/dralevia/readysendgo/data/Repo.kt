package com.dralevia.readysendgo.data

import android.content.Context
import android.content.pm.PackageManager
import com.dralevia.readysendgo.send.Alarms
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException

/**
 * The single source of truth: an in-memory StateFlow plus one JSON file,
 * written through a temp file and a rename.
 */
object Repo {
    private const val FILE = "readysendgo.json"
    private const val MAX_HISTORY = 300

    private val state = MutableStateFlow(AppData())
    val data: StateFlow<AppData> = state

    private var file: File? = null

    @Synchronized
    fun init(ctx: Context) {
        // Only the first call loads; later calls return at once, so the data is read from disk
        // once per process.
        if (file != null) return
        val f = File(ctx.applicationContext.filesDir, FILE)
        file = f
        var loaded = AppData()
        if (f.exists()) {
            try {
                loaded = Json.fromJson(f.readText())
            } catch (_: Exception) {
                // Keep the damaged file for manual recovery, start clean.
                try { f.copyTo(File(f.parentFile, "$FILE.damaged"), overwrite = true) } catch (_: Exception) {}
            }
        }
        // An empty method list is refilled with defaults, so deleting every method brings the
        // defaults back on the next launch.
        if (loaded.methods.isEmpty()) loaded = loaded.copy(methods = defaultMethods(ctx))
        // Guarantee the on-device notification method always exists.
        if (loaded.methods.none { it.type == MethodType.NOTIFY })
            // The id follows the "<type>-1" pattern of defaultMethods.
            loaded = loaded.copy(methods = loaded.methods + Method("notify-1", MethodType.NOTIFY, "Notify on this device", true))
        // And the on-device alarm method.
        if (loaded.methods.none { it.type == MethodType.ALARM })
            loaded = loaded.copy(methods = loaded.methods + Method("alarm-1", MethodType.ALARM, "Alarm on this device", true))
        state.value = loaded
        // This rewrites the file even after a failed parse, which is why the damaged copy is taken
        // first.
        save()
    }

    private fun defaultMethods(ctx: Context): List<Method> {
        val phone = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        // Every type gets one method with id "<type>-1". Only SMS (when the device has telephony),
        // NOTIFY and ALARM start enabled.
        return MethodType.values().map { t ->
            Method(
                t.name.lowercase() + "-1",
                t,
                when (t) {
                    MethodType.SMS -> "Text message (SMS)"
                    MethodType.EMAIL -> "Email"
                    MethodType.WEBHOOK -> "Webhook"
                    MethodType.SHARE -> "Other app (Share)"
                    MethodType.NOTIFY -> "Notify on this device"
                    MethodType.ALARM -> "Alarm on this device"
                    else -> t.label
                },
                (t == MethodType.SMS && phone) || t == MethodType.NOTIFY || t == MethodType.ALARM
            )
        }
    }

    private fun save() {
        val f = file ?: return
        try {
            val tmp = File(f.parentFile, "$FILE.tmp")
            tmp.writeText(Json.toJson(state.value, true).toString())
            // If the rename fails, the file is written directly and the temp file removed.
            if (!tmp.renameTo(f)) { f.writeText(tmp.readText()); tmp.delete() }
        } catch (_: Exception) {
            // Storage trouble mustn't crash the app; the next mutation retries in full.
        }
    }

    @Synchronized
    fun update(transform: (AppData) -> AppData) {
        // The read, transform and save all run under the object lock, so concurrent updates cannot
        // drop each other's changes.
        state.value = transform(state.value)
        save()
    }

    // ---- scoped mutations ----

    fun schedule(id: Long) = state.value.schedules.firstOrNull { it.id == id }
    fun method(id: String) = state.value.methods.firstOrNull { it.id == id }

    fun saveSchedule(ctx: Context, s: Schedule) {
        // A next time of 0 means there is no future run. Such a schedule is stored disabled, with
        // nextRun 0.
        val next = if (s.enabled) Recurrence.next(s, System.currentTimeMillis()) else 0L
        val fixed = s.copy(enabled = s.enabled && next > 0, nextRun = next)
        update { d -> d.copy(schedules = if (d.schedules.any { it.id == fixed.id }) d.schedules.map { if (it.id == fixed.id) fixed else it } else d.schedules + fixed) }
        Alarms.arm(ctx, fixed)
    }

    fun deleteSchedule(ctx: Context, id: Long) {
        Alarms.cancel(ctx, id)
        update { d -> d.copy(schedules = d.schedules.filterNot { it.id == id }) }
    }

    fun setScheduleEnabled(ctx: Context, id: Long, enabled: Boolean): Boolean {
        val s = schedule(id) ?: return false
        // Enabling a schedule with no future run is refused and leaves it unchanged.
        if (enabled && Recurrence.next(s, System.currentTimeMillis()) == 0L) return false
        saveSchedule(ctx, s.copy(enabled = enabled))
        return true
    }

    fun saveMethod(m: Method) =
        update { d -> d.copy(methods = if (d.methods.any { it.id == m.id }) d.methods.map { if (it.id == m.id) m else it } else d.methods + m) }

    fun deleteMethod(id: String) = update { d -> d.copy(methods = d.methods.filterNot { it.id == id }) }

    /**
     * Newest entries come first. Adding entry 301 drops the oldest one.
     */
    fun addHistory(h: HistoryItem) = update { d -> d.copy(history = (listOf(h) + d.history).take(MAX_HISTORY)) }
    fun clearHistory() = update { d -> d.copy(history = emptyList()) }

    fun setStatus(id: Long, status: String, ranAt: Long) = update { d ->
        d.copy(schedules = d.schedules.map {
            if (it.id == id) it.copy(lastStatus = status, lastRun = ranAt) else it
        })
    }

    fun setSettings(s: Settings) = update { d -> d.copy(settings = s) }

    // ---- backup / restore ----

    @Throws(JSONException::class)
    fun exportBackup(): String {
        val d = state.value
        return Json.toJson(d, d.settings.backupSecrets, false).toString(2)
    }

    /** Returns a human summary. Replaces schedules, methods and settings; secret
     *  slots left blank by a secret-stripped backup are KEPT from this device's
     *  current methods, matched by id and type. */
    fun importBackup(ctx: Context, text: String): String {
        // Parsing happens before any alarm is cancelled, so a malformed backup throws and leaves
        // alarms and data untouched.
        val parsed = Json.fromJson(text)
        val current = state.value
        // Disarm everything from the old set before swapping it out.
        state.value.schedules.forEach { Alarms.cancel(ctx, it.id) }
        val methods = parsed.methods.map { m ->
            val existing = current.methods.firstOrNull { it.id == m.id && it.type == m.type }
            if (existing == null) m else {
                val cfg = m.config.toMutableMap()
                // A secret from the backup wins. A blank one inherits the device's value for the
                // same id and type.
                for (k in Method.SECRET_KEYS) if (cfg[k].isNullOrBlank() && existing.cfg(k).isNotBlank()) cfg[k] = existing.cfg(k)
                m.copy(config = cfg)
            }
        }
        // A blank required secret means the user must re-enter it: leave it off
        // rather than enabled-but-broken.
        .map { m -> if (m.enabled && !m.isConfigured) m.copy(enabled = false) else m }
        update { d ->
            d.copy(
                schedules = parsed.schedules,
                methods = if (methods.isEmpty()) d.methods else methods,
                settings = parsed.settings.copy(backupSecrets = d.settings.backupSecrets)
            )
        }
        // Guarantee the on-device notification and alarm methods survive a
        // restore (mirrors the merge in init()).
        if (state.value.methods.none { it.type == MethodType.NOTIFY })
            update { d -> d.copy(methods = d.methods + Method("notify-1", MethodType.NOTIFY, "Notify on this device", true)) }
        if (state.value.methods.none { it.type == MethodType.ALARM })
            update { d -> d.copy(methods = d.methods + Method("alarm-1", MethodType.ALARM, "Alarm on this device", true)) }
        Alarms.rearmAll(ctx)
        // This counts the merged list before NOTIFY/ALARM are added, and only types marked
        // automatic.
        val needSecrets = methods.count { !it.isConfigured && it.type.automatic }
        return "Restored ${parsed.schedules.size} message(s) and ${methods.size} send method(s)." +
               (if (needSecrets > 0) " $needSecrets method(s) need a password or key re-entered." else "")
    }
}

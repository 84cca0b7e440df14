/*
 * Plain JUnit tests, with no Android runner, of Recurrence, Schedule, Method and the Json backup
 * format. Times are built in UTC from ISO local date-times, and next() turns each result back into
 * the same text, so every expectation reads as a wall-clock time. A result of 0 means no run is
 * left and is shown as none. The default locale is set to US once for the class, so month names,
 * weekday names and the 12 hour format come out in English.
 */
package com.dralevia.readysendgo

import com.dralevia.readysendgo.data.AppData
import com.dralevia.readysendgo.data.HistoryItem
import com.dralevia.readysendgo.data.Json
import com.dralevia.readysendgo.data.Method
import com.dralevia.readysendgo.data.MethodType
import com.dralevia.readysendgo.data.Recurrence
import com.dralevia.readysendgo.data.Repeat
import com.dralevia.readysendgo.data.Schedule
import com.dralevia.readysendgo.data.Settings
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The date rules and the backup format that scheduling and restore rest on. */
class RulesTest {
    companion object {
        /**
         * Runs once before any test in the class; descriptions such as Jan or PM depend on it.
         */
        @BeforeClass
        @JvmStatic
        fun locale() = Locale.setDefault(Locale.US)
    }

    private val utc = ZoneOffset.UTC
    /**
     * Reads an ISO local date-time as UTC and returns epoch milliseconds.
     */
    private fun ms(at: String) = LocalDateTime.parse(at).toInstant(utc).toEpochMilli()
    /**
     * Calls Recurrence.next after the given moment in UTC and prints the result to the second.
     * Since runs fall on whole minutes, it prints as yyyy-MM-ddTHH:mm.
     */
    private fun next(s: Schedule, after: String) =
        Recurrence.next(s, ms(after), utc).let { if (it == 0L) "none" else LocalDateTime.ofEpochSecond(it / 1000, 0, utc).toString() }
    /**
     * Builds a schedule with id 1 at the given date and time; every other field keeps its default.
     */
    private fun at(date: String, repeat: Repeat, time: String = "09:00") = Schedule(1, date = date, time = time, repeat = repeat)

    @Test
    fun nextRunFollowsEachRepeat() {
        // A one-time run counts only if it is strictly after the moment. One minute before gives
        // the run, while the same minute gives none.
        assertEquals("2026-05-25T09:00", next(at("2026-05-25", Repeat.ONCE), "2026-05-25T08:59"))
        assertEquals("none", next(at("2026-05-25", Repeat.ONCE), "2026-05-25T09:00"))
        // A daily schedule asked at its exact time moves to the next day.
        assertEquals("2026-05-26T09:00", next(at("2026-05-25", Repeat.DAILY), "2026-05-25T09:00"))
        // Mon and Wed: on a Wednesday after the time, next Monday.
        assertEquals("2026-06-01T09:00", next(at("2026-05-25", Repeat.WEEKLY).copy(weekdays = setOf(1, 3)), "2026-05-27T10:00"))
        // The 31st falls on the last day of a shorter month, and only in the months chosen.
        assertEquals("2027-02-28T09:00", next(at("2027-01-31", Repeat.MONTHLY), "2027-02-01T00:00"))
        // With only months 1 and 7 chosen, the next month after February is July, which has a
        // 31st.
        assertEquals("2027-07-31T09:00", next(at("2027-01-31", Repeat.MONTHLY).copy(months = setOf(1, 7)), "2027-02-01T00:00"))
        // MONTH_LAST in a leap year gives the 29th of February.
        assertEquals("2028-02-29T09:00", next(at("2028-01-15", Repeat.MONTH_LAST), "2028-02-10T00:00"))
        // MONTH_FIRST asked at exactly 09:00 on the first moves to the first of the next month.
        assertEquals("2028-03-01T09:00", next(at("2028-01-15", Repeat.MONTH_FIRST), "2028-02-01T09:00"))
        // Every 3 months from Jan 31: Apr 30, then Jul 31 (no carried-over clamp).
        assertEquals("2026-04-30T09:00", next(at("2026-01-31", Repeat.QUARTERLY), "2026-03-01T00:00"))
        assertEquals("2026-07-31T09:00", next(at("2026-01-31", Repeat.QUARTERLY), "2026-05-01T00:00"))
        // Once the yearly day has passed, the next run is the same day next year.
        assertEquals("2027-05-25T09:00", next(at("2026-05-25", Repeat.YEARLY), "2026-06-01T00:00"))
        // An unreadable date gives no run.
        assertEquals("none", next(at("not a date", Repeat.DAILY), "2026-06-01T00:00"))
    }

    @Test
    fun hourlyDosesAreCountedAndEndWithTheirDays() {
        // Every 6 hours for 1 day from 09:00 gives 09:00, 15:00 and 21:00, then 03:00 the next
        // day, so 4 doses.
        val s = at("2026-05-25", Repeat.HOURS).copy(everyHours = 6, forDays = 1)
        assertEquals(4, Recurrence.doseCount(s))
        assertEquals("2026-05-25T15:00", next(s, "2026-05-25T14:59"))
        // After the last dose at 03:00, no run is left.
        assertEquals("none", next(s, "2026-05-26T03:00"))
        // At 14:59 the doses at 15:00, 21:00 and 03:00 remain, so 3 are left.
        assertEquals(3, Recurrence.dosesLeft(s, ms("2026-05-25T14:59"), utc))
        assertEquals(ms("2026-05-26T03:00"), Recurrence.lastDose(s, utc))
        assertEquals("09:00, 15:00, 21:00, 03:00", Recurrence.doseTimes(s, true))
        // With forDays 0 the doses have no end, so the 09:00 dose still comes weeks later.
        assertEquals("2026-06-20T09:00", next(s.copy(forDays = 0), "2026-06-20T08:00"))
        // An everyHours of 30 is capped at 24.
        assertEquals(24, Recurrence.hoursOf(s.copy(everyHours = 30)))
    }

    @Test
    fun descriptionsNameTheRepeat() {
        val s = at("2026-01-31", Repeat.WEEKLY, "14:05")
        // Mon to Fri (1..5) is described as every weekday.
        assertEquals("Every weekday at 14:05", Recurrence.describe(s.copy(weekdays = (1..5).toSet()), true))
        // The weekdays print in order whatever the set order, so 6 and 1 give Mon, Sat. Passing
        // false gives the 12 hour time.
        assertEquals("Every Mon, Sat at 2:05 PM", Recurrence.describe(s.copy(weekdays = setOf(6, 1)), false))
        assertEquals("On the 31st of Jan, Jul at 14:05", Recurrence.describe(s.copy(repeat = Repeat.MONTHLY, months = setOf(7, 1)), true))
        assertEquals("Every 8 hours from 14:05 for 2 days", Recurrence.describe(s.copy(repeat = Repeat.HOURS, everyHours = 8, forDays = 2), true))
        // HOURS with the default spacing reads as once a day.
        assertEquals("Once a day at 14:05", Recurrence.describe(s.copy(repeat = Repeat.HOURS), true))
        // An empty date gives "Pick a date" whatever the repeat.
        assertEquals("Pick a date", Recurrence.describe(s.copy(date = ""), true))
    }

    @Test
    fun backupLeavesSecretsOutUnlessAskedAndReadsBackWhatItWrote() {
        // The data covers every part of the format: a birthday schedule, an email method with a
        // pass, one history entry and non-default settings.
        val d = AppData(
            listOf(Schedule(5, "T", "Hi <name>", methodId = "m", weekdays = setOf(3, 1), kind = "BIRTHDAY", name = "Ana")),
            listOf(Method("m", MethodType.EMAIL, "Mail", true, mapOf("host" to "h", "pass" to "p"))),
            listOf(HistoryItem(1, "T", "Mail", "a@b", true, "ok")),
            Settings(theme = "dark", tplBirthday = "Cheers <name>")
        )
        // Written without secrets or history, pass drops out of the config and history comes back
        // empty. Schedules and settings read back equal.
        val plain = Json.toJson(d, includeSecrets = false, includeHistory = false).toString()
        val back = Json.fromJson(plain)
        assertEquals(mapOf("host" to "h"), back.methods.single().config)
        assertTrue(back.history.isEmpty())
        assertEquals(d.schedules, back.schedules)
        assertEquals(d.settings, back.settings)
        // Written with secrets and the default history flag, the whole AppData reads back equal.
        assertEquals(d, Json.fromJson(Json.toJson(d, includeSecrets = true).toString()))

        val odd = JSONObject(plain)
        // An unknown method type drops that method, and a blank template falls back to the
        // default.
        odd.getJSONArray("methods").getJSONObject(0).put("type", "FAX")
        odd.getJSONObject("settings").put("tplBirthday", " ")
        val read = Json.fromJson(odd.toString())
        assertTrue(read.methods.isEmpty())
        assertEquals(Settings().tplBirthday, read.settings.tplBirthday)
        // A wrong format name and text that is not JSON both throw IllegalArgumentException with
        // the same message.
        for (bad in listOf("{\"format\":\"Other\"}", "not json"))
            assertEquals("This file is not a Ready Send Go backup.",
                assertThrows(IllegalArgumentException::class.java) { Json.fromJson(bad) }.message)
    }

    @Test
    fun messagesFillInTheirNameAndNeverShowBlank() {
        // <name> is filled with the trimmed name. With no title set, the displayed title is the
        // first line of the filled message.
        val s = Schedule(1, message = "Happy <name>!\nsecond line", name = " Ana ")
        assertEquals("Happy Ana!\nsecond line", s.finalMessage())
        assertEquals("Happy Ana!", s.displayTitle())
        assertEquals("Untitled message", Schedule(2).displayTitle())
        // Host, user and pass are not enough for an email method to count as configured.
        assertFalse(Method("e", MethodType.EMAIL, "E", config = mapOf("host" to "h", "user" to "u", "pass" to "p")).isConfigured)
        // A webhook needs only a url, and an http address is accepted.
        assertTrue(Method("w", MethodType.WEBHOOK, "W", config = mapOf("url" to "http://x")).isConfigured)
    }
}

package com.dralevia.readysendgo.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Pure date/recurrence maths and formatting. No Android or Compose
 * dependencies.
 *
 * Methods compare an "after" instant to the wall-clock date/time the user
 * entered, interpreted in a [ZoneId] (defaults to the system zone).
 */
object Recurrence {
    internal val MONTH_NAMES = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    internal val DAY_NAMES = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    /**
     * Each choice divides 24, so the same clock times recur every day.
     */
    val HOUR_CHOICES = listOf(4, 6, 8, 12, 24)

    /**
     * Expects ISO text such as 2026-05-25; anything unparsable gives null rather than throwing.
     */
    fun parseDate(s: String): LocalDate? = try { LocalDate.parse(s) } catch (_: Exception) { null }
    fun parseTime(s: String): LocalTime? = try { LocalTime.parse(s) } catch (_: Exception) { null }

    /** Normalised hour interval for an hours-type schedule (values outside
     * 1..24 fall back to 24 = once a day). */
    fun hoursOf(s: Schedule): Int = if (s.everyHours in 1..24) s.everyHours else 24

    private fun firstDose(s: Schedule): LocalDateTime? {
        val d = parseDate(s.date) ?: return null
        val t = parseTime(s.time) ?: return null
        return d.atTime(t)
    }

    /**
     * Total doses an hours-type regimen runs (0 = ongoing). Whole days only;
     * "10 days at 24 h" = exactly 10 doses.
     */
    fun doseCount(s: Schedule): Int {
        if (s.repeat != Repeat.HOURS || s.forDays <= 0) return 0
        val h = hoursOf(s)
        val totalHours = s.forDays * 24
        // Rounds up so a partial last interval still gets a dose, e.g. forDays 2 at every 5 h: 48
        // hours gives (48+4)/5 = 10 doses.
        return (totalHours + h - 1) / h // ceil
    }

    /**
     * Absolute instant of the regimen's last dose in millis since epoch (0
     * if ongoing or indeterminate).
     */
    fun lastDose(s: Schedule, zone: ZoneId = ZoneId.systemDefault()): Long {
        val n = doseCount(s)
        val first = firstDose(s) ?: return 0L
        if (n == 0) return 0L
        // The first dose is dose 0, so the last is n−1 steps on, e.g. 10 days at 24 h lands 9 days
        // after the first.
        return first.plusHours(((n - 1).toLong()) * hoursOf(s))
            .atZone(zone).toInstant().toEpochMilli()
    }

    /** The day's dose times for an hours-type schedule, e.g. "9:00, 15:00,
     * 21:00" — first dose at the schedule's time, stepping `everyHours`
     * across the day. */
    fun doseTimes(s: Schedule, use24h: Boolean): String {
        val start = parseTime(s.time) ?: return ""
        val h = hoursOf(s)
        val fmt = DateTimeFormatter.ofPattern(if (use24h) "HH:mm" else "h:mm a", Locale.getDefault())
        // ceil(24/h) slots per day; LocalTime wraps past midnight, so 21:00 every 8 h reads
        // "21:00, 05:00, 13:00".
        val count = (24 + h - 1) / h
        return (0 until count).joinToString(", ") {
            start.plusHours((it * h).toLong()).format(fmt)
        }
    }

    /**
     * Number of doses due at or before [after], counting the first dose.
     * 0 when [after] is before the first dose, so the next dose is the
     * first one itself.
     */
    private fun doseIndex(s: Schedule, after: LocalDateTime): Long {
        val first = firstDose(s) ?: return 0L
        if (after.isBefore(first)) return 0L
        // HOURS.between truncates, so a dose counts as due from its exact moment, e.g. first 9:00,
        // every 6 h, after 14:59 gives 5/6 + 1 = 1, and the next dose is 15:00.
        return ChronoUnit.HOURS.between(first, after) / hoursOf(s) + 1
    }

    /**
     * Whole doses left of a capped hours-type regimen at [afterMillis]:
     * the total minus the doses already behind us. 0 once the regimen is
     * done (or when the schedule never had a cap).
     */
    fun dosesLeft(s: Schedule, afterMillis: Long, zone: ZoneId = ZoneId.systemDefault()): Int {
        val after = Instant.ofEpochMilli(afterMillis).atZone(zone).toLocalDateTime()
        // Before the first dose doseIndex is 0, so the full count is left; the clamp stops an
        // overrun going negative.
        return maxOf(0L, doseCount(s).toLong() - doseIndex(s, after)).toInt()
    }

    /** Next hours-type dose after [after], honouring the every-N-hours
     * cadence and the end cap: the k-th dose is `first + k·everyHours`. */
    private fun nextHours(s: Schedule, after: LocalDateTime, zone: ZoneId): Long {
        val first = firstDose(s) ?: return 0L
        val h = hoursOf(s).toLong()
        val k = doseIndex(s, after)
        val n = doseCount(s)
        // k equal to n means every capped dose is already due; an uncapped schedule (n = 0) never
        // stops.
        if (n > 0 && k >= n) return 0L // regimen finished
        return first.plusHours(k * h).atZone(zone).toInstant().toEpochMilli()
    }

    /**
     * The next dose moment after [afterMillis], honouring the chosen
     * [Schedule.repeat] and the start date.
     * Returns `0` when there is no future dose (e.g. a past one-time date).
     */
    fun next(
        s: Schedule,
        afterMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long {
        val start = parseDate(s.date) ?: return 0L
        val t = parseTime(s.time) ?: return 0L
        val after = Instant.ofEpochMilli(afterMillis).atZone(zone).toLocalDateTime()

        // Hours-type repeat: due at the anchor then every N hours, for at
        // most forDays days (0 = ongoing). Dose k lands at first + k·h; the
        // next dose is the first one not yet due (see [nextHours]).
        if (s.repeat == Repeat.HOURS) return nextHours(s, after, zone)

        val today = after.toLocalDate()
        // Searching starts at the later of today and the start date, so nothing before the start
        // is offered.
        val from = if (today.isAfter(start)) today else start

        val candidate: LocalDate? = when (s.repeat) {
            Repeat.HOURS -> null // handled above (nextHours)
            Repeat.ONCE -> if (nextOk(t, after, start)) start else null
            Repeat.DAILY -> if (nextOk(t, after, from)) from else from.plusDays(1)
            Repeat.WEEKLY -> {
                // ISO day values, 1 = Monday to 7 = Sunday. Eight days (0..7) are tried so a
                // weekday whose time already passed today is found again next week.
                val days = if (s.weekdays.isEmpty()) setOf(start.dayOfWeek.value) else s.weekdays
                (0L..7L).map { from.plusDays(it) }
                    .firstOrNull { it.dayOfWeek.value in days && nextOk(t, after, it) }
            }
            Repeat.MONTHLY -> {
                // An empty month set means every month.
                val months = if (s.months.isEmpty()) (1..12).toSet() else s.months
                // The day is clamped to the month's length, so a start on the 31st falls on Feb 28
                // or 29.
                val base = YearMonth.from(from)
                (0L..24L).map { base.plusMonths(it) }
                    .filter { it.monthValue in months }
                    .map { it.atDay(minOf(start.dayOfMonth, it.lengthOfMonth())) }
                    .firstOrNull { !it.isBefore(start) && nextOk(t, after, it) }
            }
            Repeat.MONTH_FIRST, Repeat.MONTH_LAST -> {
                // 14 months are scanned, so a slot already passed this month still has a later
                // month to fall back on.
                val base = YearMonth.from(from)
                (0L..13L).map { base.plusMonths(it) }
                    .map { if (s.repeat == Repeat.MONTH_FIRST) it.atDay(1) else it.atEndOfMonth() }
                    .firstOrNull { !it.isBefore(start) && nextOk(t, after, it) }
            }
            Repeat.QUARTERLY -> nextEveryMonths(today, start, t, after, 3)
            Repeat.BIANNUAL -> nextEveryMonths(today, start, t, after, 6)
            Repeat.YEARLY -> nextEveryMonths(today, start, t, after, 12)
        }
        // A null candidate means no future dose and maps to 0, which callers treat as "none".
        return candidate?.atTime(t)?.atZone(zone)?.toInstant()?.toEpochMilli() ?: 0L
    }

    private fun nextOk(t: LocalTime, after: LocalDateTime, d: LocalDate): Boolean =
        d.atTime(t).isAfter(after)

    /** A date every `n` months, anchored to the start date. */
    private fun nextEveryMonths(
        today: LocalDate, start: LocalDate, t: LocalTime, after: LocalDateTime, n: Long
    ): LocalDate? {
        // Whole periods already elapsed since the start; every candidate is start plus a multiple
        // of n months, so a clamped day never carries over, e.g. Jan 31 every 3 months gives Apr
        // 30, then Jul 31.
        val k0 = if (today.isAfter(start)) ChronoUnit.MONTHS.between(start, today) / n else 0L
        return (0 until 4).map { start.plusMonths((k0 + it) * n) }
            .firstOrNull { nextOk(t, after, it) }
    }

    /** A dose time in the chosen format, e.g. "2:05 PM" / "14:05". */
    fun formatTime(time: String, use24h: Boolean): String {
        val t = parseTime(time) ?: return time
        val fmt = DateTimeFormatter.ofPattern(if (use24h) "HH:mm" else "h:mm a", Locale.getDefault())
        return t.format(fmt)
    }

    /** ISO date → readable form, e.g. "Mon, May 25, 2026". */
    fun formatDate(date: String): String {
        val d = parseDate(date) ?: return date
        return d.format(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", Locale.getDefault()))
    }

    /** An instant → its moment for display, e.g.
     * "Mon, May 25, 2026 at 2:00 PM" / "…at 14:00". Empty when 0 or less
     * (no reminder scheduled). */
    fun formatMoment(millis: Long, use24h: Boolean, zone: ZoneId = ZoneId.systemDefault()): String {
        // 0 or less is the "no reminder" value returned by next and lastDose.
        if (millis <= 0) return ""
        return Instant.ofEpochMilli(millis).atZone(zone)
            .format(DateTimeFormatter.ofPattern(
                if (use24h) "EEE, MMM d, yyyy 'at' HH:mm" else "EEE, MMM d, yyyy 'at' h:mm a",
                Locale.getDefault()))
    }

    private fun ordinal(n: Int): String {
        val suffix = when {
            // 11, 12 and 13 take "th" despite their last digit, unlike 21st, 22nd, 23rd.
            n % 100 in 11..13 -> "th"
            n % 10 == 1 -> "st"
            n % 10 == 2 -> "nd"
            n % 10 == 3 -> "rd"
            else -> "th"
        }
        return "$n$suffix"
    }

    /** One-line human summary of a schedule. */
    fun describe(s: Schedule, use24h: Boolean): String {
        val start = parseDate(s.date) ?: return "Pick a date"
        val at = "at ${formatTime(s.time, use24h)}"
        val day = "the ${ordinal(start.dayOfMonth)}"
        val monthName = start.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())
        return when (s.repeat) {
            Repeat.ONCE -> "Once on ${formatDate(s.date)} $at"
            Repeat.DAILY -> "Every day $at"
            Repeat.WEEKLY -> {
                val days = if (s.weekdays.isEmpty()) setOf(start.dayOfWeek.value) else s.weekdays
                when {
                    days.size == 7 -> "Every day $at"
                    // Only exactly Monday to Friday reads as weekdays; any other subset lists day
                    // names.
                    days == setOf(1, 2, 3, 4, 5) -> "Every weekday $at"
                    else -> "Every ${days.sorted().joinToString(", ") { DAY_NAMES[it - 1] }} $at"
                }
            }
            Repeat.MONTHLY -> {
                val months = if (s.months.isEmpty()) (1..12).toSet() else s.months
                if (months.size == 12) "Every month on $day $at"
                else "On $day of ${months.sorted().joinToString(", ") { MONTH_NAMES[it - 1] }} $at"
            }
            Repeat.MONTH_FIRST -> "First day of every month $at"
            Repeat.MONTH_LAST -> "Last day of every month $at"
            Repeat.QUARTERLY -> "Every 3 months on $day $at"
            Repeat.BIANNUAL -> "Every 6 months on $day $at"
            Repeat.YEARLY -> "Every year on $monthName ${start.dayOfMonth} $at"
            Repeat.HOURS -> {
                val h = hoursOf(s)
                // A 24 h interval reads as a daily dose at the anchor time.
                val often = if (h == 24) "Once a day $at"
                            else "Every $h hours from ${formatTime(s.time, use24h)}"
                often + if (s.forDays > 0)
                    " for ${s.forDays} ${if (s.forDays == 1) "day" else "days"}" else ""
            }
        }
    }
}

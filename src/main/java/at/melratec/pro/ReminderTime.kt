/*
 * Finds the next time a daily reminder occurs, in the zone of the given instant. It also formats
 * the reminder time as an HH:mm label.
 */
package at.melratec.pro

import java.time.LocalTime
import java.time.ZonedDateTime
import java.util.Locale

object ReminderTime {
    fun next(now: ZonedDateTime, hour: Int, minute: Int): ZonedDateTime {
        require(hour in 0..23 && minute in 0..59)
        val time = LocalTime.of(hour, minute)
        val sameDay = ZonedDateTime.of(now.toLocalDate(), time, now.zone)
        // A target equal to now counts as passed, so the result rolls to the next day.
        return if (sameDay.isAfter(now)) sameDay
        else ZonedDateTime.of(now.toLocalDate().plusDays(1), time, now.zone)
    }
    fun afterFiring(now: ZonedDateTime, hour: Int, minute: Int): ZonedDateTime =
        next(now.plusMinutes(1), hour, minute)
    fun label(hour: Int, minute: Int): String = "%02d:%02d".format(Locale.GERMANY, hour, minute)
}

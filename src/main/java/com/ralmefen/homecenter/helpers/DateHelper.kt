/*
 * Formats times for display with Joda-Time, following the device's 12/24-hour setting.
 * getRemainingTime turns a Unix timestamp in seconds into the localized "till" label followed by
 * the end time, and appends the "tomorrow" string whenever isToday is false. getRefreshTime stamps
 * the current moment with day, month and time.
 */
package com.ralmefen.homecenter.helpers

import android.content.Context
import android.text.format.DateFormat

import com.ralmefen.homecenter.R

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

fun getRemainingTime(context: Context, timestamp: Long): String {
    val untilFinished = context.resources.getString(R.string.till)
    // The timestamp is in seconds, so it is scaled first: 90 becomes 90000 ms.
    val endDate = DateTime(timestamp.secondsToMilliseconds())
    return "$untilFinished ${getFormattedDate(context, endDate)}"
}

private fun getFormattedDate(context: Context, endDate: DateTime): String {
    return if (isToday(endDate)) getTimeHoursMinutes(context, endDate)
    else "${getTimeHoursMinutes(context, endDate)}, ${context.resources.getString(R.string.tomorrow)}"
}

private fun getTimeHoursMinutes(context: Context, date: DateTime): String {
    // Follows the device's 12/24-hour setting; "hh" gives hours 01-12, so 12:30 PM prints as
    // "12:30 PM".
    return if (DateFormat.is24HourFormat(context))
        DateTimeFormat.forPattern("HH:mm").print(date)
    else
        DateTimeFormat.forPattern("hh:mm a").print(date)
}

private fun isToday(date: DateTime): Boolean {
    return date.dayOfYear() == DateTime().dayOfYear()
}

fun getRefreshTime(context: Context): String {
    // In 24-hour mode this prints, for example, "5 Mar 14:07"; otherwise "5 Mar 02:07 PM".
    val timePattern = if (DateFormat.is24HourFormat(context)) "d MMM HH:mm" else "d MMM hh:mm a"
    return DateTimeFormat.forPattern(timePattern)
            .print(DateTime.now())
}

fun Long.secondsToMilliseconds(): Long {
    return this * 1000
}

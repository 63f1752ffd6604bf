/*
 * Converts between ISO 8601 text and Date, and formats a Date as a span relative to now.
 */
package com.altero.pugpig.util;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class DateUtils
{
    /** Parses an ISO 8601 date-time; one without an offset is taken as UTC. Null when unparsable. */
    public static Date parseISO8601DateTime(String text)
    {
        if (text == null)
            return null;
        try {
            // ISO_DATE_TIME accepts an offset or zone, but ZonedDateTime needs one, so text
            // without an offset fails here and goes to the fallback.
            return Date.from(ZonedDateTime.parse(text, DateTimeFormatter.ISO_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            try {
                // The fallback parses a local date-time, such as "2000-01-01T10:00", and reads it
                // as UTC.
                return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    /** "5 minutes ago", "in 2 hours", ...; "" for null. */
    public static String relativeTimeString(Date date)
    {
        if (date == null)
            return "";
        // Because the minimum resolution is one minute, spans shorter than that are reported in
        // minutes, not seconds.
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}

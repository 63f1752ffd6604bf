/*
 * Turns a duration given in milliseconds or seconds into short display text: a clock form such as
 * "01:05" or "01:02:05", or a narrow ICU unit phrase with at most three units. Both paths read the
 * locale from getUIEventListener() on every call, so they depend on that listener being available.
 * Both return an empty string for zero or negative input.
 */
package com.altero.pugpigaudio.util;

import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;

import com.altero.pugpigaudio.domain.PugpigAudioPlayer;

import java.util.concurrent.TimeUnit;

public class TimeUtil {

    /**
     * Milliseconds overload; for example, 65000 splits into 1 minute 5 seconds and gives "01:05".
     */
    public static String getReadableTime(long timeToConvert) {
        return getReadableTime(timeToConvert, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns a human readable duration in HH:mm:ss format for a given time,
     * or mm:ss when the hour part is zero
     *
     * @param timeToConvert raw time value
     * @param timeUnit      Determines if the time passed in is in milliseconds or seconds for the conversion
     */
    public static String getReadableTime(long timeToConvert, TimeUnit timeUnit) {
        if (timeToConvert <= 0) {
            return "";
        } else {
            // Only SECONDS is scaled; any other unit, even MINUTES, is read as milliseconds. For
            // example, 3725 s becomes 3725000 ms, which gives hour 1, minute 2, second 5 and
            // "01:02:05".
            if (TimeUnit.SECONDS == timeUnit) {
                timeToConvert = timeToConvert * 1000;
            }
            long secondsPart = timeToConvert / 1000 % 60;
            long minutePart = timeToConvert / 60000 % 60;
            // Days are not shown, so the hours run on: 90000000 ms (25 h) prints as "25:00:00".
            long hourPart = timeToConvert / 3600000;
            // A zero hour part drops the hour field instead of printing "00".
            if (hourPart != 0)
                return String.format(PugpigAudioPlayer.getUIEventListener().getLocale(), "%02d:%02d:%02d", hourPart, minutePart, secondsPart);
            else
                return String.format(PugpigAudioPlayer.getUIEventListener().getLocale(), "%02d:%02d", minutePart, secondsPart);
        }
    }

    /**
     * Picks the largest non-zero unit and shows it with the units below it, down to minutes: days
     * with hours and minutes, hours with minutes, or minutes alone. Seconds appear only under one
     * minute, so 3725 s shows 1 h 2 min and loses its 5 s.
     */
    public static String getReadableAbbreviatedTime(long timeToConvert, TimeUnit timeUnit) {
        if (timeToConvert <= 0) {
            return "";
        } else {
            if (TimeUnit.SECONDS == timeUnit) {
                timeToConvert = timeToConvert * 1000;
            }
            long secondsPart = timeToConvert / 1000 % 60;
            long minutePart = timeToConvert / 60000 % 60;
            // Hours wrap at 24 here because whole days are carried in dayPart.
            long hourPart = timeToConvert / 3600000 % 24;
            // Weeks are never shown, so the days run on: eight days report eight days.
            long dayPart = timeToConvert / 86400000;

            // Smaller units are passed even when zero, so exactly one day still formats with 0
            // hours and 0 minutes.
            if (dayPart > 0) {
                MeasureFormat mf = MeasureFormat.getInstance(PugpigAudioPlayer.getUIEventListener().getLocale(), MeasureFormat.FormatWidth.NARROW);
                String formattedString = mf.formatMeasures(new Measure(dayPart, MeasureUnit.DAY),
                        new Measure(hourPart, MeasureUnit.HOUR),
                        new Measure(minutePart, MeasureUnit.MINUTE));
                return formattedString;
            } else if (hourPart > 0) {
                MeasureFormat mf = MeasureFormat.getInstance(PugpigAudioPlayer.getUIEventListener().getLocale(), MeasureFormat.FormatWidth.NARROW);
                String formattedString = mf.formatMeasures(new Measure(hourPart, MeasureUnit.HOUR),
                        new Measure(minutePart, MeasureUnit.MINUTE)
                );
                return formattedString;
            } else if (minutePart > 0) {
                MeasureFormat mf = MeasureFormat.getInstance(PugpigAudioPlayer.getUIEventListener().getLocale(), MeasureFormat.FormatWidth.NARROW);
                String formattedString = mf.formatMeasures(
                        new Measure(minutePart, MeasureUnit.MINUTE)
                );
                return formattedString;
            } else {

                // Also reached for less than one second, such as 500 ms, where secondsPart is 0
                // and the result is zero seconds rather than an empty string.
                MeasureFormat mf = MeasureFormat.getInstance(PugpigAudioPlayer.getUIEventListener().getLocale(), MeasureFormat.FormatWidth.NARROW);
                String formattedString = mf.formatMeasures(
                        new Measure(secondsPart, MeasureUnit.SECOND)
                );
                return formattedString;
            }
        }

    }
}

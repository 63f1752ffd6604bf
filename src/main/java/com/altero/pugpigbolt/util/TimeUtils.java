package com.altero.pugpigbolt.util;

import com.altero.pugpig.util.PPPeriodUtils;

import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;

public class TimeUtils
{
    /** An ISO 8601 period such as "P1M"; null for null, empty or unparsable text. */
    public static Period periodFromString(String text)
    {
        return PPPeriodUtils.periodFromString(text, null);
    }

    /** Parses what toString() of the result gives back; null when unparsable. */
    public static TemporalAmount temporalAmountFromString(String text)
    {
        // Always a Period or null, matching DateComponents.ZERO.
        return periodFromString(text);
    }

    public static boolean isPositive(TemporalAmount amount)
    {
        // Null is never positive.
        return amount != null && PPPeriodUtils.isPositive(Period.from(amount));
    }

    /** True when now is at or after instant + amount, counted in the local calendar. */
    public static boolean hasElapsedAmountSinceInstant(TemporalAmount amount, Instant instant)
    {
        // Equal times count as elapsed. Periods follow the calendar, so P1M from 31 January ends
        // on the last day of February, and P1D across a clock change lasts 23 or 25 hours.
        return !ZonedDateTime.ofInstant(instant, ZoneId.systemDefault()).plus(amount).toInstant().isAfter(Instant.now());
    }
}

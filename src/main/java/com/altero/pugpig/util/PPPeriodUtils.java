/*
 * Parses ISO-8601 period text into a java.time.Period, falling back to a value the caller
 * supplies. It also turns a period into localised plural text worded either as a cycle or as a
 * duration. Both text methods report only one unit, checking days first, then months, then years.
 */
package com.altero.pugpig.util;

import android.text.TextUtils;

import com.altero.pugpigbolt.R;

import java.time.Period;
import java.time.format.DateTimeParseException;

public class PPPeriodUtils {
    /**
     * Null, empty and unparseable input all return the fallback. For example, "P1M" parses to one
     * month, while "1 month" throws DateTimeParseException and so returns ifEmptyOrInvalid.
     */
    public static Period periodFromString(String periodString, Period ifEmptyOrInvalid) {
        if (!(periodString == null || TextUtils.isEmpty(periodString))) {
            try {
                return Period.parse(periodString);
            } catch (DateTimeParseException e) {
                return ifEmptyOrInvalid;
            }
        }
        return ifEmptyOrInvalid;
    }

    /**
     * Only the first positive unit is used, so P1Y2M reads as 2 months and P1M10D as 10 days. The
     * count is passed twice: once to pick the plural form and once as the format argument.
     */
    public static String cycleStringFromPeriod(Period period) {
        if (period.getDays() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.cycle_day, period.getDays(), period.getDays());
        } else if (period.getMonths() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.cycle_month, period.getMonths(), period.getMonths());
        } else if (period.getYears() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.cycle_year, period.getYears(), period.getYears());
        } else {
            // Reached when days, months and years are all zero or negative, for example P0D or
            // P-1M. This text is not localised.
            return "non-positive cycle";
        }
    }

    /**
     * Chooses a unit exactly as cycleStringFromPeriod does, but uses the duration plural
     * resources.
     */
    public static String durationStringFromPeriod(Period period) {
        if (period.getDays() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.duration_day, period.getDays(), period.getDays());
        } else if (period.getMonths() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.duration_month, period.getMonths(), period.getMonths());
        } else if (period.getYears() > 0) {
            return StringUtils.getLocalisableQuantityString(R.plurals.duration_year, period.getYears(), period.getYears());
        } else {
            return "non-positive duration";
        }
    }

    /**
     * Period.isNegative is true when any unit is below zero, so a mixed period such as P1M-3D does
     * not count as positive.
     */
    public static boolean isPositive(Period period) {
        return !period.isZero() && !period.isNegative();
    }

}

package com.altero.pugpigbolt.util;

import java.time.Period;
import java.time.temporal.TemporalAmount;

/** Calendar amounts; TimeUtils parses them as java.time.Period, so ZERO is the zero Period. */
public final class DateComponents
{
    public static final TemporalAmount ZERO = Period.ZERO;

    /**
     * Holds constants only and is never instantiated.
     */
    private DateComponents() {}
}

/*
 * Resolves UI strings by looking the resource entry name up in localizedOverrides and only then in
 * the app's resources through App's context. Overrides are formatted with String.format, resources
 * by the resource system. Plural strings skip the override map entirely. Period formatting goes
 * through PPPeriodUtils after converting to Period, and versionCompare works on dotted numbers.
 */
package com.altero.pugpigbolt.util;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.StringRes;

import com.altero.pugpig.util.PPPeriodUtils;
import com.altero.pugpigbolt.App;

import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Localised strings: the config bundle's overrides (by resource name) first, then the app's resources. */
public class StringUtils
{
    /**
     * Public mutable state that other code assigns; it starts empty so every lookup falls through
     * to resources, and null is also treated as no overrides.
     */
    public static Map<String, String> localizedOverrides = Collections.emptyMap();

    /**
     * Non-greedy, so "{{a}} and {{b}}" yields the keys a and b instead of one key spanning both.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(.*?)\\}\\}");

    public static String getLocalisableString(@StringRes int id, Object... args)
    {
        Resources resources = App.getContext().getResources();
        String override = override(resources.getResourceEntryName(id));
        // With no args the override is returned verbatim, so a literal % in it is not read as a
        // format specifier.
        if (override != null)
            return args.length == 0 ? override : String.format(override, args);
        return resources.getString(id, args);
    }

    /** The string of that name, "" when neither the overrides nor the resources have it. */
    public static String getNamedLocalisableString(String name, Object... args)
    {
        String override = override(name);
        if (override != null)
            return args.length == 0 ? override : String.format(override, args);
        int id = identifier(name, "string");
        return id == 0 ? "" : App.getContext().getString(id, args);
    }

    public static String getNamedLocalisableQuantityString(String name, int quantity, Object... args)
    {
        // Plurals have no override path; quantity selects the plural form and args fill its
        // placeholders.
        int id = identifier(name, "plurals");
        return id == 0 ? "" : App.getContext().getResources().getQuantityString(id, quantity, args);
    }

    /** The named string with each {{key}} replaced by substitutions.call(key); a null answer leaves the placeholder. */
    public static String getNamedLocalisableStringWithSubstitutions(String name, ICallableWith<String, String> substitutions)
    {
        Matcher matcher = PLACEHOLDER.matcher(getNamedLocalisableString(name));
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = substitutions.call(matcher.group(1));
            // quoteReplacement keeps $ and backslash in values literal; without it
            // appendReplacement would read them as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static String cycleStringFromTemporalAmount(TemporalAmount amount)
    {
        // Period.from throws for amounts holding non-date units such as hours, so only date-based
        // amounts belong here.
        return PPPeriodUtils.cycleStringFromPeriod(Period.from(amount));
    }

    public static String durationStringFromTemporalAmount(TemporalAmount amount)
    {
        return PPPeriodUtils.durationStringFromPeriod(Period.from(amount));
    }

    /** Compares dotted version numbers part by part; a missing or non-numeric part counts as 0. */
    public static int versionCompare(String a, String b)
    {
        String[] as = a.split("\\."), bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); ++i) {
            // Example: "1.10" against "1.9" compares 10 with 9, so 1.10 is newer; "1.2" against
            // "1.2.0" is equal because the missing part counts as 0.
            int diff = Long.compare(part(as, i), part(bs, i));
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    private static long part(String[] parts, int i)
    {
        // Everything from the first non-digit is dropped, so "3beta" reads as 3.
        return i < parts.length ? com.altero.pugpig.util.StringUtils.longFromString(parts[i].replaceAll("\\D.*", ""), 0) : 0;
    }

    private static String override(String name)
    {
        // The field is read once into a local so a reassignment on another thread cannot change it
        // between the null check and get.
        Map<String, String> overrides = localizedOverrides;
        return overrides == null ? null : overrides.get(name);
    }

    private static int identifier(String name, String type)
    {
        Context context = App.getContext();
        // Null or empty names give 0 without a resource lookup; getIdentifier also returns 0 for
        // an unknown name, which callers turn into "".
        return name == null || name.isEmpty() ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

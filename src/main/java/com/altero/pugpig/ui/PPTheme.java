/*
 * Builds a key-to-value map from the app's theme and answers typed lookups (colour, boolean, font,
 * orientation) from that map, falling back to the caller's default. The styling helpers combine
 * those lookups: styleSettingsMenuItems picks a background and passes it to styleTextViewWithName,
 * which also applies the font and text colour. A new instance reads the theme anew on each
 * currentTheme call.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.products.settings.SettingsListItem;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;

import java.util.HashMap;
import java.util.Map;

/**
 * Theme of the older library's screens, read by key ("Settings.Toolbar.TintColor", ...). The keys
 * that the app's theme also has (the settings toolbar colours) come from BoltTheme; every other key
 * is unset, and colour lookups then answer UNSET_COLOR or the caller's default.
 */
public class PPTheme {
    /**
     * This is the marker that styleTextViewWithName checks to leave a view's background alone.
     */
    public static final int UNSET_COLOR = 65793;

    private final Map<String, Object> entries = new HashMap<>();

    private PPTheme(BoltTheme theme) {
        if (theme != null) {
            // The details toolbar gets the same colours as the main settings toolbar.
            for (String prefix : new String[]{"Settings.Toolbar", "Settings.Details.Toolbar"}) {
                entries.put(prefix + ".BackgroundColor", theme.getSettings_toolbar_backgroundColour());
                entries.put(prefix + ".TintColor", theme.getSettings_toolbar_tintColour());
                // The text colour reuses the tint colour.
                entries.put(prefix + ".TextColor", theme.getSettings_toolbar_tintColour());
            }
        }
    }

    public static PPTheme currentTheme() {
        return new PPTheme(App.getTheme());
    }

    public static boolean isTablet() {
        return !App.getContext().getResources().getBoolean(R.bool.is_phone);
    }

    public static float dpToPixels(int dp) {
        // For example, 2 dp at density 2.0 gives 4.0 px.
        return dp * App.getContext().getResources().getDisplayMetrics().density;
    }

    public static void setIconForegroundColor(ImageView view, int color) {
        view.setColorFilter(color);
    }

    public static int getResourceID(String name, String type) {
        Context context = App.getContext();
        // getIdentifier returns 0 when no resource has that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public Object entryForKey(String key) {
        return entries.get(key);
    }

    public int colorForKey(String key) {
        return colorForKey(key, UNSET_COLOR);
    }

    public int colorForKey(String key, int defaultColor) {
        Object value = entries.get(key);
        if (value instanceof Integer)
            return (Integer) value;
        if (value instanceof String) {
            try {
                // Color.parseColor takes "#RRGGBB", "#AARRGGBB" or a colour name; any other string
                // falls through to the default.
                return Color.parseColor((String) value);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return defaultColor;
    }

    public boolean booleanForKey(String key, boolean defaultValue) {
        Object value = entries.get(key);
        if (value instanceof Boolean)
            return (Boolean) value;
        // parseBoolean is true only for "true", ignoring case, so any other string reads as false
        // rather than as the default.
        return value instanceof String ? Boolean.parseBoolean((String) value) : defaultValue;
    }

    public int scaleToDisplayDensity(int value) {
        // The cast truncates, so 3 dp at density 1.5 (4.5) gives 4 px.
        return (int) dpToPixels(value);
    }

    /** The "<family>:<size>" entry of that key, or the default typeface; the size is in pixels. */
    public Font fontForKey(String key, int defaultSize) {
        Object value = entries.get(key);
        Typeface typeface = Typeface.DEFAULT;
        float size = defaultSize;
        if (value instanceof String) {
            String[] parts = ((String) value).split(":");
            // The part before the first ':' is taken as the family name, and a string with no ':'
            // is the family alone.
            typeface = Typeface.create(parts[0], Typeface.NORMAL);
            if (parts.length > 1) {
                try {
                    size = Float.parseFloat(parts[1]);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // The size is treated as sp and converted to pixels. For example, 18 at a scaled density
        // of 2.0 gives 36 px.
        return new Font(typeface, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                App.getContext().getResources().getDisplayMetrics()));
    }

    public int settingsBackgroundColor() {
        return colorForKey("Settings.BackgroundColor", Color.WHITE);
    }

    /** Locks the screen to the "portrait" or "landscape" entry of that key; no entry leaves it free. */
    public void setOrientation(Activity activity, String key) {
        Object value = entries.get(key);
        if ("portrait".equals(value))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if ("landscape".equals(value))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /** Font "<name>.Font" (default size in sp), colour "<name>.TextColor" (black) on that background. */
    public void styleTextViewWithName(TextView view, String name, float defaultSize, int backgroundColor) {
        // The default is rounded, so 17.5 becomes 18 sp.
        Font font = fontForKey(name + ".Font", Math.round(defaultSize));
        view.setTypeface(font.typeface);
        // The unit is PX because fontForKey has already converted the size.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
        view.setTextColor(colorForKey(name + ".TextColor", Color.BLACK));
        // UNSET_COLOR means the background is left as it is.
        if (backgroundColor != UNSET_COLOR)
            view.setBackgroundColor(backgroundColor);
    }

    /** A settings cell; the activated one (two-pane) takes "Settings.Menu.SelectedColor". */
    public void styleSettingsMenuItems(SettingsListItem item, boolean activated, int position) {
        int background = activated ? colorForKey("Settings.Menu.SelectedColor", Color.LTGRAY) : settingsBackgroundColor();
        item.setBackgroundColor(background);
        styleTextViewWithName(item.textLabel(), "Settings.Menu.Item", 18, background);
    }
}

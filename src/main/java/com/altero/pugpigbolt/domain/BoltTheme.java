/*
 * Holds the parsed theme JSON from a bundle and answers each styling question from it when asked.
 * When a key is absent or can't be read, it falls back to a fixed palette of default colours and
 * to neutral font styles. Fonts and images come from the same bundle only on first request and are
 * kept in two lock-guarded maps keyed by path; each caller receives its own copy of an image. Five
 * font styles and the feature-image entries are built once in the constructor, which therefore
 * needs the JSON parsed first. Sku-dependent getters first use one lookup to choose between the
 * sku's own object and the root object.
 */
package com.altero.pugpigbolt.domain;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.ColourUtils;
import com.altero.pugpigbolt.util.JSONUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * The app's look, read from a theme file of the bundle. Each key is a getter's name without
 * "get" or "is" (e.g. "timeline_backgroundColour"); colours are "#rrggbb" or "#aarrggbb", fonts
 * and images are bundle file paths, a font style is {"transform": "uppercase" | "lowercase" |
 * "capitalize" | "none", "size": sp}. A key left out takes the built-in default, so "{}" is a
 * whole theme. Store sku entries may be overridden under "skus": {"<sku>": {key: value}}, and
 * feature images sit under "subscribe_levels_feature_theme": {"<feature>": {"granted_image",
 * "not_granted_image"}}.
 */
public class BoltTheme
{
    /**
     * Default palette, written as opaque ARGB ints except ON_PRIMARY_DIM, which is white with
     * alpha 0xCC. These are used whenever a theme key is missing or unreadable.
     */
    private static final int PRIMARY = 0xFF1565C0, ON_PRIMARY = Color.WHITE, ON_PRIMARY_DIM = 0xCCFFFFFF, WHITE = Color.WHITE,
            BACKGROUND = 0xFFF5F5F5, TEXT = 0xFF212121, SECONDARY_TEXT = 0xFF616161, ERROR = 0xFFC62828, FIELD = 0xFFEEEEEE;

    /**
     * Constant names are matched exactly against the theme text, so they must stay lower case as
     * written.
     */
    public enum InterstitialAdTypes { none, lottie }

    /**
     * Supplies the font and image files the theme names, so a theme's paths are relative to its
     * own bundle.
     */
    private final BoltBundle bundle;
    private final JSONObject json;
    /**
     * Maps a path to its Typeface, guarded by locking the map itself. A path whose load failed is
     * stored with null, and containsKey then stops it from being tried again.
     */
    private final Map<String, Typeface> fonts = new HashMap<>();
    /**
     * Maps a path to its loaded drawable, with the same locking and null caching. The stored
     * drawable is the template that copies are made from.
     */
    private final Map<String, Drawable> images = new HashMap<>();

    /**
     * Built once in the constructor, unlike the font styles behind the getters further down, which
     * parse their key on every call.
     */
    public final FontStyle timelinepicker_selected_fontstyle;
    public final FontStyle timelinepicker_fontstyle;
    public final FontStyle subscribe_title_fontstyle;
    public final FontStyle subscribe_subtitle_fontstyle;
    public final FontStyle subscribe_label_fontstyle;
    /**
     * Filled only by the constructor. Keys are feature names, and entries whose value isn't a JSON
     * object are left out.
     */
    public final Map<String, SubscribeFeatureTheme> subscribe_levels_feature_theme = new HashMap<>();

    public BoltTheme(BoltBundle bundle, BoltConfig config, String jsonFileName)
    {
        this.bundle = bundle;
        // A missing theme file throws IllegalArgumentException, which BoltBundle.validate catches
        // and reports as an invalid bundle.
        String text = bundle.getFileAsString(jsonFileName);
        if (text == null)
            throw new IllegalArgumentException("Missing theme file " + jsonFileName);
        // json must be assigned before the fontStyle calls below, since each of them reads it.
        this.json = JSONUtils.parse(text);
        timelinepicker_selected_fontstyle = fontStyle("timelinepicker_selected_fontstyle");
        timelinepicker_fontstyle = fontStyle("timelinepicker_fontstyle");
        subscribe_title_fontstyle = fontStyle("subscribe_title_fontstyle");
        subscribe_subtitle_fontstyle = fontStyle("subscribe_subtitle_fontstyle");
        subscribe_label_fontstyle = fontStyle("subscribe_label_fontstyle");
        // optJSONObject gives null when the key is absent or not an object, and either case leaves
        // the map empty.
        JSONObject features = json.optJSONObject("subscribe_levels_feature_theme");
        if (features != null)
            for (Iterator<String> keys = features.keys(); keys.hasNext(); ) {
                String feature = keys.next();
                JSONObject entry = features.optJSONObject(feature);
                if (entry != null)
                    subscribe_levels_feature_theme.put(feature, new SubscribeFeatureTheme(entry));
            }
    }

    private int colour(JSONObject source, String key, int def)
    {
        // loadColour signals a missing or unreadable value with NO_COLOUR, and that sentinel
        // switches to def. Example: {"timeline_backgroundColour": "#ff0000"} gives that red, while
        // a theme without the key gives BACKGROUND.
        int colour = ColourUtils.loadColour(source, key);
        return colour == ColourUtils.NO_COLOUR ? def : colour;
    }

    /**
     * Reads from the root object, which is what every colour getter without a sku uses.
     */
    private int colour(String key, int def)
    {
        return colour(json, key, def);
    }

    @Nullable
    private Typeface font(String path)
    {
        // An empty path touches no file and makes the getter return null.
        if (path.isEmpty())
            return null;
        // The lock makes check-and-load one step, so concurrent callers load a path at most once
        // and share the same Typeface.
        synchronized (fonts) {
            if (!fonts.containsKey(path))
                fonts.put(path, bundle.getTypeface(path));
            return fonts.get(path);
        }
    }

    @Nullable
    private Drawable image(String path)
    {
        // An empty path gives null without any lookup.
        if (path.isEmpty())
            return null;
        synchronized (images) {
            // The first request for a path decodes it at full size through the bundle. Later
            // requests only read the map, even after a failed load.
            if (!images.containsKey(path))
                images.put(path, bundle.getDrawable(path));
            Drawable image = images.get(path);
            // each view gets its own copy, so one view's bounds and state leave the others alone
            return image != null && image.getConstantState() != null ? image.getConstantState().newDrawable() : image;
        }
    }

    /**
     * The text is upper-cased with Locale.ROOT so the enum match doesn't depend on device
     * language; a Turkish locale, for instance, would turn the i in center_inside into a dotted
     * capital. center_inside and FIT_XY match, but fitCenter becomes FITCENTER, matches nothing
     * and falls back to CENTER_CROP.
     */
    private ImageView.ScaleType scaleType(String key)
    {
        try {
            return ImageView.ScaleType.valueOf(JSONUtils.string(json, key).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return ImageView.ScaleType.CENTER_CROP;
        }
    }

    private FontStyle fontStyle(String key)
    {
        // An absent or non-object key gives a FontStyle with no transform and size 0. That style
        // leaves text as it is and uses the caller's default size.
        return new FontStyle(json.optJSONObject(key));
    }

    /** The sku's own value of key, else the theme's. */
    private JSONObject forSku(String sku, String key)
    {
        // The sku's object wins only when it has this key itself, so the choice is made key by
        // key. Example: with a root subscribe_subscribe_button_background_colour and "skus":
        // {"gold": {that key}}, sku gold reads the gold value. Any other sku, or gold asking for a
        // different key, reads the root. No skus block or an unknown sku also reads the root.
        JSONObject skus = json.optJSONObject("skus");
        JSONObject entry = skus != null ? skus.optJSONObject(sku) : null;
        return entry != null && entry.has(key) ? entry : json;
    }

    /**
     * Each colour getter reads the JSON on every call and caches nothing. The int it returns is
     * either this theme's value or the default written beside it.
     */
    public int getContent_backgroundColour() { return colour("content_backgroundColour", WHITE); }
    public int getContent_toolbar_tintColour() { return colour("content_toolbar_tintColour", ON_PRIMARY); }
    public int getContent_toolbar_backgroundColour() { return colour("content_toolbar_backgroundColour", PRIMARY); }
    public int getInterstitial_ad_background_colour() { return colour("interstitial_ad_background_colour", WHITE); }
    public int getTimeline_backgroundColour() { return colour("timeline_backgroundColour", BACKGROUND); }
    public int getTimeline_pull_to_refresh_icon_colour() { return colour("timeline_pull_to_refresh_icon_colour", PRIMARY); }
    public int getTimeline_pull_to_refresh_background_colour() { return colour("timeline_pull_to_refresh_background_colour", WHITE); }
    public int getTimeline_error_intro_text_colour() { return colour("timeline_error_intro_text_colour", TEXT); }
    public int getTimeline_error_description_text_colour() { return colour("timeline_error_description_text_colour", SECONDARY_TEXT); }
    public int getTimeline_error_retry_button_tint_colour() { return colour("timeline_error_retry_button_tint_colour", ON_PRIMARY); }
    public int getTimeline_error_retry_button_background_colour() { return colour("timeline_error_retry_button_background_colour", PRIMARY); }
    public int getTimeline_tabbar_selectedTintColour() { return colour("timeline_tabbar_selectedTintColour", PRIMARY); }
    public int getTimeline_tabbar_tintColour() { return colour("timeline_tabbar_tintColour", SECONDARY_TEXT); }
    public int getTimeline_toolbar_tintColour() { return colour("timeline_toolbar_tintColour", ON_PRIMARY); }
    public int getTimelinepicker_selected_font_colour() { return colour("timelinepicker_selected_font_colour", ON_PRIMARY); }
    public int getTimelinepicker_font_colour() { return colour("timelinepicker_font_colour", ON_PRIMARY_DIM); }
    public int getTimelinepicker_backgroundColour() { return colour("timelinepicker_backgroundColour", PRIMARY); }
    public int getTimelinepicker_tintColour() { return colour("timelinepicker_tintColour", ON_PRIMARY); }
    public int getSaved_backgroundColour() { return colour("saved_backgroundColour", BACKGROUND); }
    public int getNavigator_background_colour() { return colour("navigator_background_colour", BACKGROUND); }
    public int getNavigator_sectionpicker_section_background_colour() { return colour("navigator_sectionpicker_section_background_colour", WHITE); }
    public int getNavigator_sectionpicker_section_text_colour() { return colour("navigator_sectionpicker_section_text_colour", PRIMARY); }
    public int getNavigator_sectionpicker_section_border_colour() { return colour("navigator_sectionpicker_section_border_colour", PRIMARY); }
    public int getNavigator_sectionpicker_selected_section_background_colour() { return colour("navigator_sectionpicker_selected_section_background_colour", PRIMARY); }
    public int getNavigator_sectionpicker_selected_section_text_colour() { return colour("navigator_sectionpicker_selected_section_text_colour", ON_PRIMARY); }
    public int getNavigator_sectionpicker_selected_section_border_colour() { return colour("navigator_sectionpicker_selected_section_border_colour", PRIMARY); }
    public int getNavigator_title_text_colour() { return colour("navigator_title_text_colour", TEXT); }
    public int getNavigator_selected_tint_colour() { return colour("navigator_selected_tint_colour", PRIMARY); }
    public int getPaywall_already_subscribed_linkColour() { return colour("paywall_already_subscribed_linkColour", PRIMARY); }
    public int getSettings_toolbar_backgroundColour() { return colour("settings_toolbar_backgroundColour", PRIMARY); }
    public int getSettings_toolbar_tintColour() { return colour("settings_toolbar_tintColour", ON_PRIMARY); }
    public int getZendesk_toolbar_icon_colour() { return colour("zendesk_toolbar_icon_colour", ON_PRIMARY); }
    public int getZendesk_toolbar_background_colour() { return colour("zendesk_toolbar_background_colour", PRIMARY); }
    public int getSign_in_background_colour() { return colour("sign_in_background_colour", WHITE); }
    public int getSign_in_prompt_label_text_colour() { return colour("sign_in_prompt_label_text_colour", TEXT); }
    public int getSign_in_server_message_label_text_colour() { return colour("sign_in_server_message_label_text_colour", ERROR); }
    public int getSign_in_sign_in_button_text_colour() { return colour("sign_in_sign_in_button_text_colour", ON_PRIMARY); }
    public int getSign_in_sign_in_button_background_colour() { return colour("sign_in_sign_in_button_background_colour", PRIMARY); }
    public int getSign_in_forgotten_password_button_text_colour() { return colour("sign_in_forgotten_password_button_text_colour", PRIMARY); }
    public int getSign_in_need_help_heading_text_colour() { return colour("sign_in_need_help_heading_text_colour", TEXT); }
    public int getSign_in_need_help_button_text_colour() { return colour("sign_in_need_help_button_text_colour", PRIMARY); }
    public int getSign_in_cancel_button_text_colour() { return colour("sign_in_cancel_button_text_colour", PRIMARY); }
    public int getSign_in_cancel_button_background_colour() { return colour("sign_in_cancel_button_background_colour", WHITE); }
    public int getSign_in_field_text_colour() { return colour("sign_in_field_text_colour", TEXT); }
    public int getSign_in_field_background_colour() { return colour("sign_in_field_background_colour", FIELD); }
    public int getSubscribe_background_colour() { return colour("subscribe_background_colour", WHITE); }
    public int getSubscribe_already_subscribed_colour() { return colour("subscribe_already_subscribed_colour", TEXT); }
    public int getSubscribe_already_subscribed_linkColour() { return colour("subscribe_already_subscribed_linkColour", PRIMARY); }
    public int getSubscribe_label_linkColour() { return colour("subscribe_label_linkColour", PRIMARY); }
    public int getSubscribe_levels_font_colour() { return colour("subscribe_levels_font_colour", PRIMARY); }
    public int getSubscribe_levels_selected_font_colour() { return colour("subscribe_levels_selected_font_colour", ON_PRIMARY); }
    public int getSubscribe_levels_selected_background_colour() { return colour("subscribe_levels_selected_background_colour", PRIMARY); }
    public int getSubscribe_levels_features_background_colour() { return colour("subscribe_levels_features_background_colour", BACKGROUND); }
    public int getSubscribe_levels_features_font_colour() { return colour("subscribe_levels_features_font_colour", TEXT); }
    public int getSubscribe_levels_features_not_granted_font_colour() { return colour("subscribe_levels_features_not_granted_font_colour", SECONDARY_TEXT); }
    public int getSubscribe_subscribed_background_colour() { return colour("subscribe_subscribed_background_colour", BACKGROUND); }

    /**
     * Font getters read the path on each call but share the Typeface cache, so two keys naming the
     * same file get the same instance. An empty or unloadable path gives null.
     */
    @Nullable public Typeface getTimelinepicker_selected_font() { return font(JSONUtils.string(json, "timelinepicker_selected_font")); }
    @Nullable public Typeface getTimelinepicker_font() { return font(JSONUtils.string(json, "timelinepicker_font")); }
    @Nullable public Typeface getNavigator_sectionpicker_font() { return font(JSONUtils.string(json, "navigator_sectionpicker_font")); }
    @Nullable public Typeface getNavigator_title_font() { return font(JSONUtils.string(json, "navigator_title_font")); }
    @Nullable public Typeface getSign_in_prompt_label_font() { return font(JSONUtils.string(json, "sign_in_prompt_label_font")); }
    @Nullable public Typeface getSign_in_server_message_label_font() { return font(JSONUtils.string(json, "sign_in_server_message_label_font")); }
    @Nullable public Typeface getSign_in_sign_in_button_font() { return font(JSONUtils.string(json, "sign_in_sign_in_button_font")); }
    @Nullable public Typeface getSign_in_forgotten_password_button_font() { return font(JSONUtils.string(json, "sign_in_forgotten_password_button_font")); }
    @Nullable public Typeface getSign_in_need_help_heading_font() { return font(JSONUtils.string(json, "sign_in_need_help_heading_font")); }
    @Nullable public Typeface getSign_in_cancel_button_font() { return font(JSONUtils.string(json, "sign_in_cancel_button_font")); }
    @Nullable public Typeface getSign_in_field_font() { return font(JSONUtils.string(json, "sign_in_field_font")); }
    @Nullable public Typeface getSubscribe_already_subscribed_font() { return font(JSONUtils.string(json, "subscribe_already_subscribed_font")); }
    @Nullable public Typeface getSubscribe_levels_font() { return font(JSONUtils.string(json, "subscribe_levels_font")); }
    @Nullable public Typeface getSubscribe_levels_selected_font() { return font(JSONUtils.string(json, "subscribe_levels_selected_font")); }
    @Nullable public Typeface getSubscribe_levels_features_font() { return font(JSONUtils.string(json, "subscribe_levels_features_font")); }

    /**
     * As with fonts, an empty path or a file that doesn't decode gives null.
     */
    @Nullable public Drawable getSaved_backgroundImage() { return image(JSONUtils.string(json, "saved_backgroundImage")); }
    @Nullable public Drawable getNavigator_background_image() { return image(JSONUtils.string(json, "navigator_background_image")); }
    @Nullable public Drawable getNavigator_placeholder_image() { return image(JSONUtils.string(json, "navigator_placeholder_image")); }
    @Nullable public Drawable getSign_in_logo() { return image(JSONUtils.string(json, "sign_in_logo")); }
    @Nullable public Drawable getSubscribe_subscribed_image() { return image(JSONUtils.string(json, "subscribe_subscribed_image")); }

    /**
     * These build a new FontStyle from the JSON on every call, unlike the five fields set in the
     * constructor.
     */
    public FontStyle getNavigator_sectionpicker_fontstyle() { return fontStyle("navigator_sectionpicker_fontstyle"); }
    public FontStyle getNavigator_title_fontstyle() { return fontStyle("navigator_title_fontstyle"); }
    public FontStyle getPaywall_already_subscribed_fontstyle() { return fontStyle("paywall_already_subscribed_fontstyle"); }
    public FontStyle getPaywall_subscribe_button_fontstyle() { return fontStyle("paywall_subscribe_button_fontstyle"); }
    public FontStyle getPaywall_purchase_button_fontstyle() { return fontStyle("paywall_purchase_button_fontstyle"); }
    public FontStyle getSubscribe_already_subscribed_fontstyle() { return fontStyle("subscribe_already_subscribed_fontstyle"); }

    /**
     * Sku-aware: forSku picks the sku's object when it defines this key, and the usual colour
     * fallback then applies to whatever was read.
     */
    public int getSubscribe_subscribe_button_tint_colour(String sku) { return colour(forSku(sku, "subscribe_subscribe_button_tint_colour"), "subscribe_subscribe_button_tint_colour", ON_PRIMARY); }
    public int getSubscribe_subscribe_button_background_colour(String sku) { return colour(forSku(sku, "subscribe_subscribe_button_background_colour"), "subscribe_subscribe_button_background_colour", PRIMARY); }
    public int getSubscribe_subscribe_small_print_colour(String sku) { return colour(forSku(sku, "subscribe_subscribe_small_print_colour"), "subscribe_subscribe_small_print_colour", SECONDARY_TEXT); }
    /**
     * Font paths are resolved per sku in the same way, then go through the shared cache.
     */
    @Nullable public Typeface getSubscribe_subscribe_button_font(String sku) { return font(JSONUtils.string(forSku(sku, "subscribe_subscribe_button_font"), "subscribe_subscribe_button_font")); }
    @Nullable public Typeface getSubscribe_subscribe_small_print_font(String sku) { return font(JSONUtils.string(forSku(sku, "subscribe_subscribe_small_print_font"), "subscribe_subscribe_small_print_font")); }
    /**
     * The style object comes from the sku when the sku has one, otherwise from the root. If
     * neither has it, the result is the neutral style.
     */
    public FontStyle getSubscribe_subscribe_small_print_fontstyle(String sku) { return new FontStyle(forSku(sku, "subscribe_subscribe_small_print_fontstyle").optJSONObject("subscribe_subscribe_small_print_fontstyle")); }

    /**
     * Both fall back to CENTER_CROP when the stored text names no scale type.
     */
    public ImageView.ScaleType getSaved_backgroundImageScaleType() { return scaleType("saved_backgroundImageScaleType"); }
    public ImageView.ScaleType getNavigator_backgroundImageScaleType() { return scaleType("navigator_backgroundImageScaleType"); }

    /**
     * Defaults to true, so the section picker shows unless the theme sets false.
     */
    public boolean isNavigator_sectionpicker_visible() { return json.optBoolean("navigator_sectionpicker_visible", true); }
    /** In dp. */
    public double getNavigator_sectionpicker_corner_radius() { return json.optDouble("navigator_sectionpicker_corner_radius", 16); }
    /** In pixels. */
    public int getTimelinepicker_selected_lineheight()
    {
        // Defaults to 3 dp when the key is absent or not a number.
        float dp = (float) json.optDouble("timelinepicker_selected_lineheight", 3);
        // Converts dp to pixels using the screen density, then rounds. Example: at a density of
        // 2.625, 3 dp is 7.875 px, returned as 8.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.getContext().getResources().getDisplayMetrics()));
    }

    public InterstitialAdTypes getInterstitial_ad_type()
    {
        try {
            // valueOf is case-sensitive: "lottie" selects lottie, while "Lottie" or any other
            // unknown text gives none.
            return InterstitialAdTypes.valueOf(JSONUtils.string(json, "interstitial_ad_type"));
        } catch (IllegalArgumentException e) {
            return InterstitialAdTypes.none;
        }
    }

    /** The bundle path of the launch animation (Lottie JSON). */
    public String getInterstitial_ad_animation_url() { return JSONUtils.string(json, "interstitial_ad_animation_url"); }

    /** A tinted copy of drawable; null for null. */
    @Nullable
    public Drawable getTintedDrawable(@Nullable Drawable drawable, int colour)
    {
        // Null in gives null out, so callers can pass a getter's result straight through.
        if (drawable == null)
            return null;
        // mutate detaches this drawable's state from others built from the same constant state, so
        // tinting it leaves them unchanged.
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, colour);
        // SRC_IN paints the colour only where the drawable has pixels, keeping its shape and
        // alpha.
        DrawableCompat.setTintMode(tinted, PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    /** How a piece of text is cased and sized. */
    public static class FontStyle
    {
        /**
         * Empty when the style object is missing or has no transform. Any value other than the
         * three handled ones leaves text unchanged.
         */
        private final String transform;
        /**
         * A size of 0 means none was given, and apply then uses the caller's default.
         */
        private final double size;

        FontStyle(@Nullable JSONObject json)
        {
            // json is null when the theme has no object for the style's key.
            transform = json != null ? JSONUtils.string(json, "transform") : "";
            size = json != null ? json.optDouble("size", 0) : 0;
        }

        public String transform(String text)
        {
            // Null text passes through as null.
            if (text == null)
                return null;
            switch (transform) {
                // Uses the device's default locale, so casing follows that language's rules.
                case "uppercase": return text.toUpperCase(Locale.getDefault());
                case "lowercase": return text.toLowerCase(Locale.getDefault());
                // Upper-cases the first character and every character that follows whitespace,
                // leaving the rest as written. Example: "the daily round-up" gives "The Daily
                // Round-up", because a hyphen isn't whitespace.
                case "capitalize": {
                    StringBuilder result = new StringBuilder(text.length());
                    boolean start = true;
                    for (char c : text.toCharArray()) {
                        result.append(start ? Character.toUpperCase(c) : c);
                        // Whitespace marks the next character for upper-casing, and any other
                        // character, punctuation included, clears that mark.
                        start = Character.isWhitespace(c);
                    }
                    return result.toString();
                }
                default: return text;
            }
        }

        public void transform(TextView view)
        {
            CharSequence text = view.getText();
            // Spanned text is left alone because turning it into a String would drop its styling
            // spans. Plain text is replaced with its transformed copy.
            if (text != null && !(text instanceof android.text.Spanned))
                view.setText(transform(text.toString()));
        }

        /** Sets the text size: the style's, else defaultSizeSp. */
        public void apply(TextView view, int defaultSizeSp)
        {
            // A size of 0 or below falls back. Example: size 18 sets 18 sp, and a style with no
            // size and defaultSizeSp 14 sets 14 sp.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size > 0 ? (float) size : defaultSizeSp);
        }
    }

    /** The images that mark a subscription feature as granted or not. */
    public class SubscribeFeatureTheme
    {
        /**
         * The bundle paths are read once at construction, while the drawables themselves load only
         * when requested.
         */
        private final String grantedImage, notGrantedImage;

        SubscribeFeatureTheme(JSONObject json)
        {
            grantedImage = JSONUtils.string(json, "granted_image");
            notGrantedImage = JSONUtils.string(json, "not_granted_image");
        }

        /**
         * Being an inner class rather than a static one lets these calls reach the theme's image
         * cache. Each call returns a new copy, or null for an empty or unloadable path.
         */
        @Nullable public Drawable getGranted_image() { return image(grantedImage); }
        @Nullable public Drawable getNot_granted_image() { return image(notGrantedImage); }
    }
}

package com.altero.pugpigbolt.util;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns the [text](url) links of a markdown string into clickable text that opens them as deep links. */
public class MarkdownLinkParser
{
    /** app: opens the link over the current screen; app_reset_stack: over a fresh tab container. */
    public enum LinkBehaviour { app, app_reset_stack }

    /**
     * Link text may not contain ']', and the URL may contain no ')' or whitespace. "[Sign
     * in](/c/signin)" gives "Sign in" and "/c/signin". Anything else stays literal text.
     */
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]*)\\]\\(([^)\\s]*)\\)");

    public static CharSequence spannedStringFromMarkdownString(final Context context, final App.DeepLinkSource source, String markdown,
                                                               final LinkBehaviour behaviour, @ColorInt final int linkColour)
    {
        SpannableStringBuilder result = new SpannableStringBuilder();
        // Null gives an empty result.
        if (markdown == null)
            return result;
        Matcher matcher = LINK.matcher(markdown);
        int last = 0;
        while (matcher.find()) {
            // Text between links is copied as is; no other markdown is interpreted.
            result.append(markdown, last, matcher.start());
            // A link without a scheme (such as /c/signin) is a path on the live domain.
            final Uri link = Uri.parse(matcher.group(2));
            final Uri uri = link.getScheme() != null ? link
                    : Uri.parse("https://" + App.getLiveDomain() + (matcher.group(2).startsWith("/") ? "" : "/") + matcher.group(2));
            int start = result.length();
            result.append(matcher.group(1));
            result.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Resets the stack only for app_reset_stack.
                    App.handleDeepLink(context, uri, source, behaviour == LinkBehaviour.app_reset_stack);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint paint) {
                    super.updateDrawState(paint);
                    paint.setColor(linkColour);
                }
            }, start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = matcher.end();
        }
        result.append(markdown, last, markdown.length());
        return result;
    }
}

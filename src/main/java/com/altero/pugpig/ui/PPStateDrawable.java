/*
 * Draws one of two mutated drawables, normal or selected, depending on the selected flag. Both
 * drawables share the same tint, bounds, alpha and colour filter, so switching state only changes
 * which one is drawn and measured. When no separate selected image is given, a single drawable
 * serves both states.
 */
package com.altero.pugpig.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.altero.pugpigbolt.App;

/** A toolbar icon drawn in one colour, with a second image for its selected state. */
public class PPStateDrawable extends Drawable {
    private final Drawable normal;
    private final Drawable selected;
    private boolean isSelected;

    public PPStateDrawable(int resId, int color) {
        this(resId, color, resId);
    }

    public PPStateDrawable(int resId, int color, int selectedResId) {
        // mutate gives this drawable its own state, so the colour filter does not tint other uses
        // of the same resource.
        normal = ContextCompat.getDrawable(App.getContext(), resId).mutate();
        // When the selected id is 0 or equals resId, selected is the same object as normal, and
        // every setter below then applies twice to one drawable.
        selected = selectedResId != 0 && selectedResId != resId
                ? ContextCompat.getDrawable(App.getContext(), selectedResId).mutate() : normal;
        setColor(color);
    }

    public void setColor(int color) {
        // SRC_ATOP keeps the icon's alpha shape and replaces its colours with the tint.
        normal.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        selected.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        invalidateSelf();
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
        invalidateSelf();
    }

    private Drawable current() {
        return isSelected ? selected : normal;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Both drawables get the bounds, so toggling the selection needs no new layout pass.
        normal.setBounds(bounds);
        selected.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        // The reported size follows the current state, so images of different sizes can change the
        // measured size.
        return current().getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return current().getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        current().draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        normal.setAlpha(alpha);
        selected.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        normal.setColorFilter(colorFilter);
        selected.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

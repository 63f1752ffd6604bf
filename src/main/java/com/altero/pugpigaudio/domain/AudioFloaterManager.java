/*
 * Manages a draggable floating audio control that is added to the decor view of each enabled
 * activity. The manager registers itself on the Application for activity lifecycle callbacks while
 * any enabled activities are set. onActivityStarted and onActivityResumed create the floater when
 * audio is cached, and onActivityDestroyed drops that activity's state. All per-activity state
 * lives in maps and sets keyed by activity.hashCode(), and a floater is positioned only after its
 * first global layout. Dragging shows a bottom-sheet dismiss target: releasing over it removes
 * tracks, otherwise the floater snaps to the nearest corner, and that corner is shared by every
 * activity.
 */
package com.altero.pugpigaudio.domain;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.control.FloatingTouchHandler;
import com.altero.pugpigaudio.util.ResourceUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;

public class AudioFloaterManager implements Application.ActivityLifecycleCallbacks {
    /**
     * Names the corner where the floater rests; one value is shared by every activity's floater.
     */
    enum Location {
        TopLeft,
        TopRight,
        BottomLeft,
        BottomRight
    }

    /**
     * Activity classes that may get a floater. createFloaterForActivity looks up
     * activity.getClass() here, so only exact classes match, not subclasses.
     */
    private HashSet<Class<? extends Activity>> enabledActivities = new HashSet<>();

    /**
     * Records whether this instance is registered for lifecycle callbacks, so setEnabledActivities
     * registers or unregisters only when the state actually changes.
     */
    private boolean lifecycleCallbacksAttached = false;

    /**
     * Maps each activity to its floater view, keyed by activity.hashCode() like every map and set
     * below.
     */
    private HashMap<Integer, View> floaters = new HashMap<>();

    private HashMap<Integer, FloatingTouchHandler> touchHandlers = new HashMap<>();
    private HashMap<Integer, BottomSheetDialog> dismissViews = new HashMap<>();
    /**
     * Holds activities whose floater has passed its first global layout. moveToRestingPosition
     * does nothing until then because the view sizes are not yet known.
     */
    private HashSet<Integer> created = new HashSet<>();

    /**
     * Holds activities for which the host has turned the floater off through
     * setFloaterVisibilityForActivity.
     */
    private HashSet<Integer> invisibleFloaters = new HashSet<>();

    /**
     * Starts at bottom-right and is reset there after a dismiss.
     */
    private Location location = Location.BottomRight;

    public AudioFloaterManager(HashSet<Class<? extends Activity>> activityClasses) {
        setEnabledActivities(activityClasses);
    }

    private boolean allowedToShow(Activity activity) {
        // The floater may show only when the audio cache has audio and the host has not disallowed
        // it for this activity.
        return AudioPlayerCache.hasAudio() && !invisibleFloaters.contains(activity.hashCode());
    }

    /**
     * Snaps the floater into place before making it visible, so it does not appear at a stale
     * position; hiding it leaves the position alone.
     */
    private void updateVisibility(boolean show, Activity activity, View floater) {
        // If we need to show, move it into place if necessary
        int visibility = View.INVISIBLE;
        if (show) {
            visibility = View.VISIBLE;
            moveToRestingPosition(activity, false);
        }

        // Set its visibility
        floater.setVisibility(visibility);
    }

    /**
     * Lazily builds the touch handler, its dismiss bottom sheet and its padding, once per
     * activity. Later calls return the cached handler, so padding set through it persists for that
     * activity.
     */
    private FloatingTouchHandler getTouchHandler(Activity activity) {
        if (!touchHandlers.containsKey(activity.hashCode())) {
            // Set up dismiss view
            View dismissContentView = activity.getLayoutInflater().inflate(ResourceUtil.getLayoutId("view_audio_dismiss_floater"), null);
            GradientDrawable shadow = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x66000000, Color.TRANSPARENT});
            dismissContentView.setBackground(shadow);

            PugpigAudioPlayer.getUIEventListener().onDismissAudioFloater(dismissContentView.findViewById(ResourceUtil.getId("dismiss_icon")));

            final CardView dismissIconContainer = dismissContentView.findViewById(ResourceUtil.getId("dismiss_icon_container"));
            // onStart forces the sheet into the expanded state, so the dismiss target is fully on
            // screen whenever the sheet is shown.
            final BottomSheetDialog dismissView = new BottomSheetDialog(activity, ResourceUtil.getStyleId("TransparentBottomSheetTheme")) {
                @Override
                public void onStart() {
                    super.onStart();
                    if (dismissContentView != null) {
                        View bottomSheet = (View) dismissContentView.getParent();
                        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
            };
            dismissView.setContentView(dismissContentView);
            // Non-cancelable, so a back press or an outside touch cannot close the sheet mid-drag;
            // onMoveEnd hides it instead.
            dismissView.setCancelable(false);
            dismissViews.put(activity.hashCode(), dismissView);

            // The padding holds the activity only through a weak reference, so it does not keep
            // the activity alive.
            AudioFloatPadding floatingPadding = new AudioFloatPadding(new WeakReference<>(activity));
            FloatingTouchHandler touchHandler = new FloatingTouchHandler(floatingPadding);
            touchHandler.setMoveListener(new FloatingTouchHandler.MoveListener() {
                // Remembers the last overlap state, so visibility and scaling change only when the
                // floater enters or leaves the dismiss target.
                private boolean overlapping = false;

                @Override
                public void onMoveStart() {
                    dismissView.show();
                }

                @Override
                public void onMoving(View view) {
                    boolean overlap = isViewOverlapping(dismissIconContainer, view);
                    if (overlap != overlapping) {
                        if (overlap) {
                            // While over the target, the floater is hidden and the target is
                            // scaled to 110% at once, since the duration is zero.
                            view.setVisibility(View.INVISIBLE);
                            dismissIconContainer.animate().scaleX(1.1f).scaleY(1.1f).setDuration(0).start();
                        }
                        else {
                            view.setVisibility(View.VISIBLE);
                            dismissIconContainer.animate().scaleX(1.0f).scaleY(1.0f).setDuration(0).start();
                        }

                        overlapping = overlap;
                    }
                }

                @Override
                public void onMoveEnd(View view) {
                    dismissView.hide();
                    if (!overlapping) {
                        // Calculate which quadrant the view is in
                        View parent = (View) view.getParent();
                        // Compares the floater's centre with the parent's centre. For example, in
                        // a 1080-wide parent a 200-wide floater at x=500 has its centre at 600,
                        // which is above 540, so it counts as right.
                        boolean right = ((int) view.getX() + view.getWidth() / 2) > (parent.getWidth() / 2);
                        boolean bottom = ((int) view.getY() + view.getHeight() / 2) > (parent.getHeight() / 2);

                        if (!right && !bottom) {
                            location = Location.TopLeft;
                        }
                        else if (right && !bottom) {
                            location = Location.TopRight;
                        }
                        else if (!right) {
                            location = Location.BottomLeft;
                        }
                        else {
                            location = Location.BottomRight;
                        }

                        // Snap into a corner
                        moveToRestingPosition(activity, true);
                    }
                    else {
                        // Dropped on the dismiss target: tracks are removed through the service,
                        // and the next floater rests at bottom-right.
                        AudioPlayerService.removeTracks(activity);
                        location = Location.BottomRight;
                    }
                }
            });
            touchHandlers.put(activity.hashCode(), touchHandler);
            return touchHandler;
        }

        return touchHandlers.get(activity.hashCode());
    }

    /**
     * Works in screen coordinates. The second view's rectangle has equal left and right at its
     * horizontal centre, so it acts as a vertical line. That line spans from half its top padding
     * to half its height, and the test hits when this line crosses the first view's bounds.
     */
    private boolean isViewOverlapping(View firstView, View secondView) {
        int[] firstPosition = new int[2];
        int[] secondPosition = new int[2];

        firstView.getLocationOnScreen(firstPosition);
        secondView.getLocationOnScreen(secondPosition);

        // Rect constructor parameters: left, top, right, bottom
        Rect rectFirstView = new Rect(firstPosition[0], firstPosition[1],
                firstPosition[0] + firstView.getMeasuredWidth(), firstPosition[1] + firstView.getMeasuredHeight());

        Rect rectSecondView = new Rect(
                secondPosition[0] + secondView.getMeasuredWidth() / 2, secondPosition[1] + secondView.getPaddingTop() / 2,
                secondPosition[0] + secondView.getMeasuredWidth() / 2, secondPosition[1] + secondView.getMeasuredHeight() / 2);

        return rectFirstView.intersect(rectSecondView);
    }

    /**
     * Does nothing before the first layout or when the activity has no floater. For example,
     * BottomRight in a 1080x1920 parent, with a 200x150 floater, an end inset of 0 and a bottom
     * anchor of 100, gives x = 1080-200-0 = 880 and y = 1920-150-100 = 1670.
     */
    private void moveToRestingPosition(Activity activity, boolean animate) {
        if (!created.contains(activity.hashCode())) {
            return;
        }

        // Get the floater view
        View floater = floaters.get(activity.hashCode());
        if (floater == null) {
            return;
        }

        // Calculate position
        int currentX = (int) floater.getX();
        int currentY = (int) floater.getY();
        int width = floater.getWidth();
        int height = floater.getMeasuredHeight();

        // Calculate parent parameters
        View parent = (View) floater.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        // Get our padding interface for getting offset values
        AudioFloatPadding padding = (AudioFloatPadding) getTouchHandler(activity).getPadding();

        int targetX = currentX;
        int targetY = currentY;
        switch (location) {
            case TopLeft: {
                targetX = padding.getStart();
                targetY = padding.getTopAnchor();
                break;
            }
            case TopRight: {
                targetX = parentWidth - width - padding.getEnd();
                targetY = padding.getTopAnchor();
                break;
            }
            case BottomLeft: {
                targetX = padding.getStart();
                targetY = parentHeight - height - padding.getBottomAnchor();
                break;
            }
            case BottomRight: {
                targetX = parentWidth - width - padding.getEnd();
                targetY = parentHeight - height - padding.getBottomAnchor();
                break;
            }
        }

        // The jump without animation is used when showing and when the parent resizes; a 250 ms
        // glide is used after a drag or a padding change.
        if (!animate) {
            floater.setX(targetX);
            floater.setY(targetY);
        }
        else {
            floater.animate().x(targetX).y(targetY).setDuration(250).start();
        }
    }

    /**
     * A null set is ignored and the previous set is kept. Registers with the Application when the
     * set is non-empty and unregisters when it is empty. If the player context is not an
     * Application, the registration and the flag stay as they were.
     */
    private void setEnabledActivities(HashSet<Class<? extends Activity>> enabledActivities) {
        if (enabledActivities == null) {
            return;
        }

        this.enabledActivities = enabledActivities;

        // If we're attached and the list of enabled activities is empty, unregister
        if (lifecycleCallbacksAttached && this.enabledActivities.isEmpty()) {
            Context context = PugpigAudioPlayer.getContext();
            if (!(context instanceof Application)) {
                return;
            }

            Application application = (Application) context;
            application.unregisterActivityLifecycleCallbacks(this);

            lifecycleCallbacksAttached = false;
        }

        // If we're not attached and there are enabled activities, register
        else if (!lifecycleCallbacksAttached && this.enabledActivities.size() > 0) {
            Context context = PugpigAudioPlayer.getContext();
            if (!(context instanceof Application)) {
                return;
            }

            Application application = (Application) context;
            application.registerActivityLifecycleCallbacks(this);

            lifecycleCallbacksAttached = true;
        }
    }

    /**
     * Works only for enabled activity classes. A new floater is built only when none exists and
     * either forceVisibility is set or audio is cached; an existing floater just has its state
     * refreshed.
     */
    protected void createFloaterForActivity(Activity activity, boolean forceVisibility) {
        if (!enabledActivities.contains(activity.getClass())) {
            return;
        }

        View floater = floaters.get(activity.hashCode());
        if (floater == null && (forceVisibility || AudioPlayerCache.hasAudio())) {
            // Inflate the floater
            floater = PugpigAudioPlayer.getUIEventListener().getAudioFloater(activity);
            floater.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            floater.setOnTouchListener(getTouchHandler(activity));
            floater.setOnClickListener((v) -> {
                PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(v.getContext());
            });

            // Hide it by default
            floater.setVisibility(View.INVISIBLE);

            // Handle parent layout changing
            floater.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                // -1 means no parent size has been seen yet, so the first layout only records the
                // sizes and does not reposition.
                int parentWidth = -1;
                int parentHeight = -1;

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    View parent = (View) v.getParent();
                    int newParentWidth = parent.getWidth();
                    int newParentHeight = parent.getHeight();
                    // Any later change in the parent's width or height snaps the floater back to
                    // its corner without animation.
                    if ((parentWidth != -1 && parentWidth != newParentWidth) ||
                            (parentHeight != -1 && parentHeight != newParentHeight)) {
                        moveToRestingPosition(activity, false);
                    }

                    parentHeight = newParentHeight;
                    parentWidth = newParentWidth;
                }
            });

            // Add it to the window view
            Window window = activity.getWindow();
            // Adds the floater straight to the decor view's root, so it sits above the activity's
            // content.
            ViewGroup root = (ViewGroup) window.getDecorView().getRootView();
            root.addView(floater);

            floaters.put(activity.hashCode(), floater);
        }
        else if (floater == null) {
            return;
        }

        updateFloaterStateForActivity(activity, forceVisibility);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears every per-activity entry, so a later activity with the same hash code starts
        // fresh. The dismiss sheet is dismissed so it is not left attached.
        floaters.remove(activity.hashCode());
        touchHandlers.remove(activity.hashCode());
        invisibleFloaters.remove(activity.hashCode());
        created.remove(activity.hashCode());

        BottomSheetDialog dismissDialog = dismissViews.remove(activity.hashCode());
        if (dismissDialog != null) {
            dismissDialog.dismiss();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityPostResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // An existing floater is refreshed only once it is laid out, because before that its
        // pending layout listener performs the update. If there is no floater yet, one is created
        // when audio is cached.
        if (floaters.containsKey(activity.hashCode())) {
            if (created.contains(activity.hashCode())) {
                updateFloaterStateForActivity(activity, false);
            }
        }
        else if (AudioPlayerCache.hasAudio()) {
            createFloaterForActivity(activity, false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Started runs before resumed, so the floater normally exists by the time
        // onActivityResumed runs.
        createFloaterForActivity(activity, false);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    /**
     * Records the host's choice, then applies it at once when a floater exists. When the floater
     * is becoming visible, it is snapped into place just before being shown; if allowedToShow is
     * false, for example because no audio is cached, it is hidden even when allowed is true.
     */
    public void setFloaterVisibilityForActivity(@NonNull Activity activity, boolean allowed) {
        if (allowed) {
            invisibleFloaters.remove(activity.hashCode());
        }
        else {
            invisibleFloaters.add(activity.hashCode());
        }

        View floater = floaters.get(activity.hashCode());
        if (floater != null) {
            // Only show it if it's allowed to
            if (allowedToShow(activity)) {
                if (floater.getVisibility() != View.VISIBLE) {
                    moveToRestingPosition(activity, false);
                    floater.setVisibility(View.VISIBLE);
                }
            }
            else {
                floater.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sets an extra bottom offset that is added on top of the stable bottom inset. Creates the
     * touch handler if needed, then animates the floater to its corner; that move is skipped
     * before the first layout.
     */
    public void updateFloaterPaddingBottomForActivity(@Nullable Activity activity, int paddingBottom) {
        if (activity != null) {
            AudioFloatPadding padding = (AudioFloatPadding) getTouchHandler(activity).getPadding();
            padding.setBottom(paddingBottom);
            moveToRestingPosition(activity, true);
        }
    }

    /**
     * Sets an extra top offset that is added to the stable top inset and the action bar height,
     * then animates the floater to its corner in the same way.
     */
    public void updateFloaterPaddingTopForActivity(@Nullable Activity activity, int paddingTop) {
        if (activity != null) {
            AudioFloatPadding padding = (AudioFloatPadding) getTouchHandler(activity).getPadding();
            padding.setTop(paddingTop);
            moveToRestingPosition(activity, true);
        }
    }

    /**
     * Before the first layout, the update waits for a global-layout listener that marks the
     * activity as created and then runs once. If this is called several times before layout, only
     * the first listener to fire does the work, because later ones find the activity already
     * marked.
     */
    public void updateFloaterStateForActivity(@NonNull Activity activity, boolean forceVisibility) {
        // Get the floater view
        View floater = floaters.get(activity.hashCode());
        if (floater == null) {
            return;
        }

        // Show if the activity is allowed to display floaters and if playback state is allowed,
        // as they are when the update runs.
        // If we haven't layed it out yet, wait for that to happen
        Runnable updateFloater = () -> updateVisibility(forceVisibility || allowedToShow(activity), activity, floater);
        if (!created.contains(activity.hashCode())) {
            floater.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!created.contains(activity.hashCode())) {
                        // Remove the layout listener
                        floater.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Mark that we're laid out
                        created.add(activity.hashCode());

                        updateFloater.run();
                    }
                }
            });
        }
        else {
            updateFloater.run();
        }
    }

    /**
     * Gives the touch handler its edge offsets from the activity's stable window insets. The
     * anchor methods used for snapping also add the caller-set top and bottom offsets, and the top
     * anchor adds the action bar height as well.
     */
    static class AudioFloatPadding implements FloatingTouchHandler.Padding {
        final WeakReference<Activity> activityReference;

        private int top = 0;
        private int bottom = 0;

        public AudioFloatPadding(WeakReference<Activity> activityReference) {
            this.activityReference = activityReference;
        }

        /**
         * Prefers the support action bar of an AppCompatActivity, then the platform action bar.
         * Returns 0 if the activity has been collected or has no action bar.
         */
        private int getActionBarHeight() {
            int out = 0;
            Activity activity = activityReference.get();
            if (activity != null) {
                // Check if it's an AppCompatActivity and get the support action bar
                if (activity instanceof AppCompatActivity) {
                    AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                    ActionBar actionBar = appCompatActivity.getSupportActionBar();
                    if (actionBar != null) {
                        return appCompatActivity.getSupportActionBar() != null ? actionBar.getHeight() : 0;
                    }
                }
                // Otherwise fall back to the platform action bar
                if (activity.getActionBar() != null) {
                    out = activity.getActionBar().getHeight();
                }
            }


            return out;
        }

        /**
         * Stable insets report system bar space as if the bars were shown, so the resting position
         * does not depend on whether the bars are currently hidden.
         */
        private int getSafeBottom() {
            int out = 0;

            Window window = activityReference.get().getWindow();
            if (window != null) {
                out = window.getDecorView().getRootWindowInsets().getStableInsetBottom();
            }

            return out;
        }

        private int getSafeLeft() {
            int out = 0;

            Window window = activityReference.get().getWindow();
            if (window != null) {
                out = window.getDecorView().getRootWindowInsets().getStableInsetLeft();
            }

            return out;
        }

        private int getSafeRight () {
            int out = 0;

            Window window = activityReference.get().getWindow();
            if (window != null) {
                out = window.getDecorView().getRootWindowInsets().getStableInsetRight();
            }

            return out;
        }

        private int getSafeTop() {
            int out = 0;

            Window window = activityReference.get().getWindow();
            if (window != null) {
                out = window.getDecorView().getRootWindowInsets().getStableInsetTop();
            }

            return out;
        }

        public void setTop(int top) {
            this.top = top;
        }

        public void setBottom(int bottom) {
            this.bottom = bottom;
        }

        @Override
        public int getBottom() {
            return getSafeBottom();
        }

        public int getBottomAnchor() {
            // For example, a bottom offset of 100 plus a stable bottom inset of 48 places the
            // floater 148 pixels above the parent's bottom edge.
            return this.bottom + getSafeBottom();
        }

        @Override
        public int getEnd() {
            return getSafeRight();
        }

        @Override
        public int getStart() {
            return getSafeLeft();
        }

        @Override
        public int getTop() {
            return getSafeTop();
        }

        public int getTopAnchor() {
            // For example, a top offset of 0, a stable top inset of 63 and an action bar of 147
            // place the floater 210 pixels below the parent's top edge.
            return this.top + getSafeTop() + getActionBarHeight();
        }
    }
}

/*
 * Shows a bottom sheet with a horizontal strip of stories and, above it, a row of section buttons
 * that both follow and drive that strip. setItems stores the stories and a default index, then
 * refills both the adapter and the buttons. onCreateView runs the same two fills once the views
 * exist, so the fills work whether setItems is called before or after the view is built. Scrolling
 * the strip brings the button for the visible story's section fully into view, and tapping a
 * button records that section and selects its first story. Opening, closing and picking a story
 * are reported to an optional EventListener.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.adapter.ScrubberAdapter;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.LayoutDirectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScrubberFragment extends BottomSheetDialogFragment {

    /**
     * Callbacks the host sets through setEventListener. Each notification is skipped while no
     * listener is set.
     */
    public interface EventListener {
        void onSelected(Story story, int index);
        void onOpen();
        void onClose();
    }

    private RecyclerView recyclerView;
    private ScrubberAdapter adapter;
    private LinearLayout sectionsView;
    private HorizontalScrollView sectionScrollView;
    /**
     * Replaced by reference in setItems. It starts empty, so a fill that runs before setItems
     * finds no stories.
     */
    private List<Story> items = new ArrayList<>();
    /**
     * Section of the last tapped button. While it is null or empty, the start story falls back to
     * the story at defaultPosition.
     */
    private String selectedSection = null;
    /**
     * Index into items of the story to start on. When setItems receives a different value, it
     * clears selectedSection and the saved scroll state.
     */
    private int defaultPosition;
    private EventListener eventListener;
    /**
     * Layout-manager state that setItems captures when defaultPosition is unchanged.
     * populateAdapter reapplies it so that refilling the list keeps the user's scroll position.
     */
    private Parcelable recyclerViewState;

    /**
     * Holds one button per distinct non-empty section, keyed by section name. It is cleared and
     * rebuilt on every populateSectionScrollView call, and an empty map makes the scroll listener
     * do nothing.
     */
    final HashMap<String, MaterialButton> sectionButtons = new HashMap<>();

    final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Last item index the listener acted on, so repeated scroll events for the same index do
        // no work. It starts at -1 so the first real index is always processed.
        int visibleItemIndex = -1;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (sectionButtons.isEmpty()) {
                return;
            }

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }

            // While the list can still scroll forward (toward negative x in RTL), the first fully
            // visible item is used. At the end of the list the last fully visible item is used
            // instead, so the final section can still be reached. When no item fits entirely the
            // position is -1, which the range check below drops.
            int visibleIndex = recyclerView.canScrollHorizontally(LayoutDirectionUtils.isRtl() ? -1 : 1) ?
                    layoutManager.findFirstCompletelyVisibleItemPosition() : layoutManager.findLastCompletelyVisibleItemPosition();
            if (visibleItemIndex == visibleIndex) {
                return;
            }

            // Stored before the range check, so an out-of-range index is also not evaluated again
            // on the next event.
            visibleItemIndex = visibleIndex;
            if (visibleIndex >= items.size() || visibleIndex < 0) {
                return;
            }

            String section = items.get(visibleIndex).getSection();
            if (TextUtils.isEmpty(section)) {
                return;
            }

            MaterialButton button = sectionButtons.get(section);
            if (button == null) {
                return;
            }

            Rect rect = new Rect();
            // The button counts as fully visible only when it is on screen and its clipped
            // rectangle matches its full size.
            boolean fullyVisible = button.getGlobalVisibleRect(rect) &&
                    button.getHeight() == rect.height() &&
                    button.getWidth() == rect.width();
            if (!fullyVisible) {
                int buttonPosition = LayoutDirectionUtils.isRtl() ? button.getRight() : button.getLeft();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                // In LTR the target is the button's left edge minus its end margin; for example,
                // left 300 and margin 10 give scrollX 290. In RTL the target is the right edge
                // minus the viewport width plus the margin. A negative result is clamped to 0
                // before the 500 ms animation of scrollX.
                int scrollX = LayoutDirectionUtils.isRtl() ? buttonPosition -
                        sectionScrollView.getWidth() + params.getMarginEnd() :
                        buttonPosition - params.getMarginEnd();
                ObjectAnimator.ofInt(sectionScrollView, "scrollX", Math.max(scrollX, 0))
                        .setDuration(500)
                        .start();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scrubber, container, false);

        sectionScrollView = view.findViewById(R.id.section_scroll_view);
        sectionsView = view.findViewById(R.id.sections_view);
        // This fill and populateAdapter below cover the case where setItems ran before the view
        // existed; at that time both returned early.
        populateSectionScrollView();

        recyclerView = view.findViewById(R.id.page_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(
                recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addOnScrollListener(scrollListener);
        // Taps on a story go to onItemSelected, which reports the story and then closes the sheet.
        adapter = new ScrubberAdapter(recyclerView, this::onItemSelected);
        recyclerView.setAdapter(adapter);
        populateAdapter();

        BoltTheme theme = App.getTheme();
        view.setBackgroundColor(theme.getNavigator_background_colour());

        ImageView backgroundImageView = view.findViewById(R.id.background_image);
        Drawable backgroundImage = theme.getNavigator_background_image();
        if (backgroundImage != null) {
            backgroundImageView.setBackground(backgroundImage);
            backgroundImageView.setScaleType(theme.getNavigator_backgroundImageScaleType());
        } else {
            backgroundImageView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
        // Each show variant reports onOpen. The transaction variant reports it before calling
        // super, and the other two report it after.
        onShow();
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        onShow();
        return super.show(transaction, tag);
    }

    @Override
    public void showNow(@NonNull FragmentManager manager, @Nullable String tag) {
        super.showNow(manager, tag);
        onShow();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // A programmatic dismiss and a user cancel both report onClose to the listener.
        onClose();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        onClose();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        BottomSheetBehavior<?> behavior = dialog.getBehavior();
        // Makes the sheet open fully expanded instead of at its peek height.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        return dialog;
    }

    private void onItemSelected(Story story, int index) {
        if (eventListener != null) {
            eventListener.onSelected(story, index);
        }
        // The selection is reported first, and dismiss then reports onClose as well.
        dismiss();
    }

    private void onShow() {
        if (eventListener != null) {
            eventListener.onOpen();
        }
    }

    private void onClose() {
        if (eventListener != null) {
            eventListener.onClose();
        }
    }

    /**
     * If defaultPosition changes (for example 3 to 5), the section choice and scroll state are
     * discarded, so the list restarts at the new index. If it stays the same (3 to 3), the current
     * layout state is saved instead, so the refill keeps the user where they were.
     */
    public void setItems(List<Story> items, int defaultPosition) {
        this.items = items;
        if (this.defaultPosition != defaultPosition) {
            this.defaultPosition = defaultPosition;
            selectedSection = null;
            recyclerViewState = null;
        } else if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        populateAdapter();
        populateSectionScrollView();
    }

    private void populateAdapter() {
        if (adapter == null) {
            return;
        }

        // The starting story is the first one in the chosen section, falling back to
        // items.get(defaultPosition), or to none while that index is past the items (an empty list).
        Story indexStory = items
                .stream()
                .filter(story -> !TextUtils.isEmpty(selectedSection) && story.getSection().equals(selectedSection))
                .findFirst()
                .orElse(defaultPosition < items.size() ? items.get(defaultPosition) : null);

        // A restore happens only when a saved state exists. In that case the third argument is
        // false, and the saved state is applied after the adapter already has its new items.
        // items.indexOf(null) gives -1 when no start story exists.
        boolean restore = recyclerView != null && recyclerView.getLayoutManager() != null && recyclerViewState != null;
        adapter.setItems(items, items.indexOf(indexStory), !restore);
        if (restore) {
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    /**
     * Rebuilds every button from scratch. The row is hidden when the theme disables the picker,
     * when there is no context yet, or when there are no items.
     */
    private void populateSectionScrollView() {
        if (sectionsView == null) {
            return;
        }
        sectionsView.removeAllViews();
        sectionButtons.clear();

        BoltTheme theme = App.getTheme();
        Context context = getContext();
        if (!theme.isNavigator_sectionpicker_visible() || context == null || items.isEmpty()) {
            sectionScrollView.setVisibility(View.GONE);
            return;
        } else {
            sectionScrollView.setVisibility(View.VISIBLE);
        }

        Typeface typeface = theme.getNavigator_sectionpicker_font();
        int side_space = Display.dpToPixels(10);
        int bottom_space = Display.dpToPixels(5);
        // Each two-state list uses its first entry when the button is not selected and its second
        // entry when it is. The colour arrays must keep the same order as stateSet.
        int[][] stateSet = {{-android.R.attr.state_selected}, {android.R.attr.state_selected}};
        int[] backgroundColors = {
                theme.getNavigator_sectionpicker_section_background_colour(),
                theme.getNavigator_sectionpicker_selected_section_background_colour()
        };
        int[] textColors = {
                theme.getNavigator_sectionpicker_section_text_colour(),
                theme.getNavigator_sectionpicker_selected_section_text_colour()
        };
        int[] strokeColors = {
                theme.getNavigator_sectionpicker_section_border_colour(),
                theme.getNavigator_sectionpicker_selected_section_border_colour()
        };

        // Requires defaultPosition to be a valid index into items, because orElse evaluates
        // items.get even when a section matches. An empty list has already returned above.
        Story indexStory = items
                .stream()
                .filter(story -> !TextUtils.isEmpty(selectedSection) && story.getSection().equals(selectedSection))
                .findFirst()
                .orElse(items.get(defaultPosition));

        for (Story story : items) {
            String section = story.getSection();
            // Only the first story of each section creates a button, so the story captured by the
            // click handler is that section's first story.
            if (!TextUtils.isEmpty(section) && !sectionButtons.containsKey(section)) {
                MaterialButton button = new MaterialButton(
                        new ContextThemeWrapper(context, R.style.Theme_BoltMaterialComponents),
                        null,
                        R.attr.boltOutlineButton);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, bottom_space);
                // Only the first button gets a start margin, while every button gets an end
                // margin. This leaves 10 dp before the first button and between each pair of
                // buttons.
                if (sectionButtons.isEmpty()) {
                    params.setMarginStart(side_space);
                }
                params.setMarginEnd(side_space);
                button.setLayoutParams(params);
                button.setMinimumWidth(0);
                button.setMinWidth(0);
                button.setMaxWidth(Integer.MAX_VALUE);
                button.setSingleLine(true);
                button.setAllCaps(false);
                button.setText(section);
                // The button whose section matches the start story starts out selected.
                button.setSelected(section.equals(indexStory.getSection()));
                // A tap remembers the section so that later refills start there, moves the adapter
                // to the section's first story, logs the choice, and then marks only the tapped
                // button as selected among its siblings.
                button.setOnClickListener(view -> {
                    selectedSection = section;
                    setCurrentPosition(story);
                    App.getAnalytics().trackScrubberSectionSelected(section, story.getFeedId());
                    LinearLayout parentLayout = (LinearLayout) view.getParent();
                    for (int i = 0; i < parentLayout.getChildCount(); i++) {
                        View viewChild = parentLayout.getChildAt(i);
                        viewChild.setSelected(view == viewChild);
                    }
                });

                button.setCornerRadius(Display.dpToPixels((int)theme.getNavigator_sectionpicker_corner_radius()));
                BoltTheme.FontStyle fontstyle = theme.getNavigator_sectionpicker_fontstyle();
                fontstyle.transform(button);
                fontstyle.apply(button, 16);
                button.setTypeface(typeface);
                button.setTextColor(new ColorStateList(stateSet, textColors));
                button.setBackgroundTintList(new ColorStateList(stateSet, backgroundColors));
                button.setStrokeColor(new ColorStateList(stateSet, strokeColors));

                sectionsView.addView(button);
                sectionButtons.put(section, button);
            }
        }
    }

    /**
     * Has no effect until onCreateView has created the adapter.
     */
    public void setCurrentPosition(Story story) {
        if (adapter != null) {
            adapter.selectStory(story);
        }
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }
}

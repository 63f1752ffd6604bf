/*
 * Puts the options list from optionsView in a scroll view under the settings toolbar and titles it
 * with label. optionsView and label are static and take everything as parameters, so they need no
 * instance of this screen. The list saves each change itself, rewriting the set's selection and
 * telling the catalog feed that the timeline sets changed. Here onChange only raises a flag, and
 * finish reports one analytics event for the visit if anything changed.
 */
package com.altero.pugpigbolt.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Chooses the timelines of one timeline set (/c/timelineset/<name>): one option for a single
 * set, any number for a multiple one. Each change is saved at once.
 */
public class FeedSelectActivity extends BaseActivity {

    private static final String TIMELINE_SET = "TIMELINE_SET";

    private String setName;
    /**
     * Raised by any saved change, then read and cleared in finish, so the event fires at most
     * once.
     */
    private boolean changed;

    public static Intent create(Context context, String timelineSetName) {
        return new Intent(context, FeedSelectActivity.class).putExtra(TIMELINE_SET, timelineSetName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setName = getIntent().getStringExtra(TIMELINE_SET);
        BoltConfig.TimelineSet set = setName != null ? App.getConfig().timelineSets.get(setName) : null;
        // A missing extra or a name not in the config closes the screen at once.
        if (set == null) {
            App.getLog().w("Unknown timeline set %s", setName);
            finish();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(App.getTheme().getTimeline_backgroundColour());
        scroll.addView(optionsView(this, setName, set, () -> changed = true));
        setContentWithToolbar(scroll, label(setName, null));
    }

    /** A list of the set's options that saves each change and then runs onChange. */
    static ViewGroup optionsView(Context context, String setName, BoltConfig.TimelineSet set, Runnable onChange) {
        // A single set uses a RadioGroup of radio buttons, which keeps one checked. A multiple set
        // uses independent check boxes in a vertical list.
        boolean single = set.selectionType == BoltConfig.TimelineSet.SelectionType.single;
        LinearLayout list = single ? new RadioGroup(context) : new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        for (String option : set.options) {
            CompoundButton button = single ? new RadioButton(context) : new CheckBox(context);
            button.setId(ViewGroup.generateViewId());
            button.setText(label(setName, option));
            // The checked state comes from the set's current selection; a null selection leaves
            // every option unchecked.
            button.setChecked(set.getSelected() != null && set.getSelected().contains(option));
            button.setOnCheckedChangeListener((view, checked) -> {
                // For a single set the new selection starts empty, so checking B replaces A.
                // Unchecking the old radio button returns early, because the newly checked one
                // saves the choice. For a multiple set, a copy of the selection gains or loses the
                // option, e.g. {A, B} minus B gives {A}; LinkedHashSet keeps the order.
                Set<String> selected = single ? new LinkedHashSet<>() : new LinkedHashSet<>(set.getSelected());
                if (checked) selected.add(option);
                else if (single) return;
                else selected.remove(option);
                // The order is: save, tell the catalog feed, then run onChange.
                set.setSelected(selected);
                App.getCatalogFeed().timelineSetsChanged();
                onChange.run();
            });
            list.addView(button);
        }
        return list;
    }

    /** The localised name of a set ("timelineset_<set>") or of one of its options ("timelineset_<set>_<option>"). */
    static String label(String setName, String option) {
        // e.g. set news with option sport looks up timelineset_news_sport. An empty result falls
        // back to the raw name, here sport.
        String key = option == null ? "timelineset_" + setName : "timelineset_" + setName + "_" + option;
        String label = StringUtils.getNamedLocalisableString(key);
        return TextUtils.isEmpty(label) ? (option == null ? setName : option) : label;
    }

    @Override
    public void finish() {
        // Reported only once, even if several options were toggled.
        if (changed) App.getAnalytics().trackTimelineSetChosen(setName);
        changed = false;
        super.finish();
    }
}

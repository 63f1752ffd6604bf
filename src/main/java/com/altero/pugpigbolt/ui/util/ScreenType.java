package com.altero.pugpigbolt.ui.util;

/**
 * The kinds of timeline screen, reported by name as a timeline's type.
 */
public enum ScreenType {
    /**
     * The constant names are the reported type strings, so renaming one changes what is reported.
     */
    Timeline,
    SavedTimeline
}

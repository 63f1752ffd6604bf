package com.altero.pugpig.ui.toolbar;

/** Handles a click on a PPToolbar icon (lower-case name, e.g. "back"); true when handled. */
public interface PPToolbarDelegate {
    /**
     * Return false when this delegate does not act on that icon.
     */
    boolean handleIconClick(String id);
}

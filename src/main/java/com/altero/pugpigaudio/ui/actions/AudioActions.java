package com.altero.pugpigaudio.ui.actions;

import android.view.View;

import com.google.android.material.button.MaterialButton;

/**
 * The actions UI as the host app sees it, so that it can restyle it.
 */
public interface AudioActions {
    View getContentView();

    MaterialButton getPlayNowButton();

    MaterialButton getPlayNextButton();

    MaterialButton getAddToQueueButton();

    MaterialButton getGoToQueueButton();
}

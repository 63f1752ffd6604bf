package com.altero.pugpig.products.settings.fragments;

import androidx.fragment.app.Fragment;

/** Base of the custom settings pages named by class in the settings configuration. */
public class BaseFragment extends Fragment {
    /**
     * Argument key of the number after ':' in a settings_custom_ row id; 0 when there is none.
     */
    public static final String INDEX = "index";
}

package com.altero.pugpigbolt.ui.util;

import com.altero.pugpigbolt.ui.BaseActivity;

/**
 * Base of the launcher and settings screens. Google Play services are not served here, so there
 * is no update prompt: it keeps the plain BaseActivity duties (locale, portrait lock, foreground
 * activity) and sets no content of its own.
 */
public class GooglePlayServicesUpdateBaseActivity extends BaseActivity {
}

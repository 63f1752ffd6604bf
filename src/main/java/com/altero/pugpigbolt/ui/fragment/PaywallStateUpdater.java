/*
 * Auth-change listener that ContentFragment.configurePaywall registers under the fragment's
 * hashCode; it ignores its argument and posts a PaywallStateRunnable to the UI thread, or nothing
 * once the fragment has no activity.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;

import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.util.IRunnableWith;

class PaywallStateUpdater implements IRunnableWith<String> {
    final ContentFragment fragment;
    final PaywallManager paywallManager;

    PaywallStateUpdater(ContentFragment fragment, PaywallManager paywallManager) {
        super();
        this.fragment = fragment;
        this.paywallManager = paywallManager;
    }

    @Override
    public void run(String arg) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new PaywallStateRunnable(this));
        }
    }
}

/*
 * Applies the paywall state to a ContentFragment on the UI thread: it shows the paywall container
 * while the story is locked and the banner container while the meter unlocks it, then tells the
 * content view that auth changed.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.view.View;

class PaywallStateRunnable implements Runnable{
    final PaywallStateUpdater updater;

    PaywallStateRunnable(PaywallStateUpdater updater) {
        super();
        this.updater = updater;
    }

    @Override
    public void run() {
        updater.fragment.binding.paywallContainer.setVisibility(updater.paywallManager.isLocked(updater.fragment.story) ? View.VISIBLE: View.GONE);
        updater.fragment.binding.paywallBannerContainer.setVisibility(updater.paywallManager.isPaywallUnlocked(updater.fragment.story) ? View.VISIBLE: View.GONE);

        if (updater.fragment.contentView != null) {
            updater.fragment.contentView.onAuthChanged();
        }
    }
}

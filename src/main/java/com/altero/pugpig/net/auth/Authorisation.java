package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/** One source of entitlements: an account, a voucher or an app store. */
public interface Authorisation
{
    /** The "type" of an AuthorisationUpdated broadcast. */
    enum ChangeType { access, userinfo, subscribe, purchase, login }

    /**
     * True only while the subscription is known to be active.
     */
    boolean hasPurchasedSubscription();

    boolean hasPurchasedProductIdentifier(String productIdentifier);

    /**
     * May be null when nothing is known about the user.
     */
    Dictionary userInfo();

    /** Parameters appended to every query this authorisation sends, e.g. "&uuid=...". */
    void setDefaultParams(String params);
}

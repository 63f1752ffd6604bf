package com.altero.pugpig.net.auth;

import android.app.Activity;

import com.altero.pugpigbolt.ui.RedeemVoucherActivity;

/** A voucher code redeemed like an account sign-in: the code is its credential. */
public class PugpigVoucherAuthorisation extends PugpigAuthorisation
{
    /**
     * Sign-in, verify and storage work as for an account; only the form differs.
     */
    @Override
    Class<? extends Activity> loginActivityClass()
    {
        return RedeemVoucherActivity.class;
    }
}

package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The Amazon Appstore authorisation. No Amazon store is reachable in this build, so it reports the
 * store unavailable, owns nothing and offers nothing; Auth then leaves every Amazon path unused.
 */
public class AmazonAuthorisation implements Authorisation
{
    private final HashMap<String, List<String>> activeSubscriptions;
    private String defaultParams;

    public AmazonAuthorisation(HashMap<String, List<String>> activeSubscriptions)
    {
        this.activeSubscriptions = activeSubscriptions;
    }

    /**
     * Always false, so callers skip store purchases and product lookups.
     */
    public boolean isStoreAvailable()
    {
        return false;
    }

    public void updateProducts(Set<String> productIdentifiers)
    {
    }

    @Override
    public boolean hasPurchasedSubscription()
    {
        return false;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        return false;
    }

    /**
     * A new empty list on each call, so callers may change it.
     */
    public ArrayList<String> entitlements()
    {
        return new ArrayList<>();
    }

    @Override
    public Dictionary userInfo()
    {
        // Null, not an empty dictionary; callers must handle a missing userInfo.
        return null;
    }

    @Override
    public void setDefaultParams(String params)
    {
        defaultParams = params;
    }

    /**
     * Null for every product, as price() is, so there is nothing to show.
     */
    public String title(String productIdentifier)
    {
        return null;
    }

    public String price(String productIdentifier)
    {
        return null;
    }

    /**
     * buy() and subscribe() do nothing and return nothing.
     */
    public void buy(String productIdentifier)
    {
    }

    public void subscribe(String productIdentifier)
    {
    }
}

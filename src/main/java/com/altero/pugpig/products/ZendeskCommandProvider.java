package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.analytics.AnalyticsZendesk;

import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.requestlist.RequestListActivity;

public class ZendeskCommandProvider implements PPCommandUrl {

    @Override
    public void initWithParameters(Dictionary params) {

    }

    @Override
    public boolean executeCommand(Uri uri) {
        if (uri != null && "pugpig".equalsIgnoreCase(uri.getScheme())) {
            if ("zendeskhelpcenter".equalsIgnoreCase(uri.getHost())) {
                AnalyticsZendesk.authenticateUser();

                HelpCenterActivity.builder().show(App.foregroundActivity());
                return true;
            } else if ("zendesktickets".equalsIgnoreCase(uri.getHost())) {
                AnalyticsZendesk.authenticateUser();

                RequestListActivity.builder().show(App.foregroundActivity());
                return true;
            }
        }
        // Null URIs, other schemes and other hosts all return false.
        return false;
    }
}

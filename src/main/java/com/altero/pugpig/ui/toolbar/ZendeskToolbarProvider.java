/*
 * Adds two toolbar icons, "zendeskhelpcenter" and "zendesktickets", to PPToolbar's provider
 * lookup. It supplies drawable and label resource IDs by name and shows the icons only when
 * AnalyticsZendesk reports the service available. A click authenticates the user and opens the
 * help-centre or request-list screen from the foreground activity. Names are compared
 * case-sensitively against the lower-case constants.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.analytics.AnalyticsZendesk;

import java.util.Map;

import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.requestlist.RequestListActivity;

public class ZendeskToolbarProvider implements PPToolbarIconsProvider {
    private final static String HELP_CENTER = "zendeskhelpcenter";
    private final static String TICKETS = "zendesktickets";

    private PPToolbar toolbar;

    public boolean handleClick(String action) {
        // With no foreground activity there is nothing to launch from, so the click is reported
        // unhandled.
        if(action == null || App.foregroundActivity() == null) {
            return false;
        }

        if(action.equals(HELP_CENTER)) {
            AnalyticsZendesk.authenticateUser();
            HelpCenterActivity.builder().show(App.foregroundActivity());
            return true;
        }
        else if(action.equals(TICKETS)) {
            AnalyticsZendesk.authenticateUser();
            RequestListActivity.builder().show(App.foregroundActivity());
            return true;
        }
        // Unknown names return false so PPToolbar can log that no handler exists.
        return false;
    }

    public int iconAction(String action) {
        return PPToolbarIconsHelper.iconAction(action);
    }

    /**
     * Drawables are resolved by resource name through the theme. Any other name gives 0, which
     * makes PPToolbar move on to the next provider.
     */
    public int iconResourceID(String fIcon) {
        String resourceName = null;

        if(fIcon != null) {
            if (fIcon.equals(HELP_CENTER)) {
                resourceName = "icon_zendeskhelpcenter";
            } else if (fIcon.equals(TICKETS)) {
                resourceName = "icon_zendesktickets";
            }
        }

        int resourceID = 0;

        if (resourceName != null) {
            resourceID = PPTheme.getResourceID(resourceName, "drawable");
        }

        return resourceID;
    }

    public boolean iconVisible(String fIcon) {
        // When the service is unavailable, both icons are hidden and setIcons builds no item for
        // them.
        if (!AnalyticsZendesk.isAvailable()) {
            return false;
        }

        if(fIcon != null) {
            if (fIcon.equals(HELP_CENTER) || fIcon.equals(TICKETS)) {
                return true;
            }
        }

       return false;
    }

    public void init(PPToolbar toolbar) {
        this.toolbar = toolbar;
    }

    public int selectedIconResourceID(String fIcon) {
        // The same drawable serves as the selected state.
        return iconResourceID(fIcon);
    }

    /**
     * Labels are string resources found by name; unknown names give 0.
     */
    public int textResourceID(String fIcon) {
        String textKey = null;

        if(fIcon != null) {
            if (fIcon.equals(HELP_CENTER)) {
                textKey = "pugpig_toolbar_icon_zendesk_helpcenter";
            } else if (fIcon.equals(TICKETS)) {
                textKey = "pugpig_toolbar_icon_zendesk_tickets";
            }
        }

        int resourceID = 0;
        if(textKey != null) {
            resourceID = PPTheme.getResourceID(textKey, "string");
        }

        return resourceID;
    }
    public boolean updateWithContext(String icon, Map context) {
        // Always false, so context updates never trigger a redraw of these icons.
        return false;
    }
}

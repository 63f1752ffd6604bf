package zendesk.support.guide;

import zendesk.support.SupportScreen;

/**
 * Stand-in for the Zendesk Support SDK screen of the same name, which no registry here serves.
 */
public class HelpCenterActivity extends SupportScreen {

    public static Builder builder() {
        return new Builder(HelpCenterActivity.class);
    }
}

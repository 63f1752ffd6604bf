package zendesk.support.requestlist;

import zendesk.support.SupportScreen;

/**
 * Stand-in for the Zendesk Support SDK screen of the same name, which no registry here serves.
 */
public class RequestListActivity extends SupportScreen {

    public static Builder builder() {
        return new Builder(RequestListActivity.class);
    }
}

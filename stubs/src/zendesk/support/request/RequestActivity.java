package zendesk.support.request;

import zendesk.support.SupportScreen;

/**
 * Stand-in for the Zendesk Support SDK request screen, which no registry here serves.
 */
public class RequestActivity extends SupportScreen {
}

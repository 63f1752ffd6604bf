package zendesk.core;

import android.content.Context;

/**
 * Stand-in for the Zendesk SDK's core, which no registry here serves (and whose help desk cannot be
 * reached): keeps the account settings and identity for the stand-in support screens, and makes no
 * network calls.
 */
public enum Zendesk {
    INSTANCE;

    public String url;
    public Identity identity;

    /**
     * appId and clientId are ignored here.
     */
    public void init(Context context, String url, String appId, String clientId) {
        this.url = url;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }
}

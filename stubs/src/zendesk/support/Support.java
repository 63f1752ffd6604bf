package zendesk.support;

import zendesk.core.Zendesk;

/**
 * Stand-in for the Zendesk Support SDK entry point, which no registry here serves.
 */
public enum Support {
    INSTANCE;

    public Zendesk zendesk;

    public void init(Zendesk zendesk) {
        this.zendesk = zendesk;
    }
}

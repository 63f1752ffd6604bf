package zendesk.core;

/**
 * Stand-in for the Zendesk SDK's user identity type, which no registry here serves.
 */
public interface Identity {
}

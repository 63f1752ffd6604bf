/*
 * Carries a failure code from the constants below, with the exception that caused it and any
 * message the server sent.
 */
package com.altero.pugpig.net.auth;

/**
 * Why a sign-in failed. Codes: -1 unknown, -2 network failure, -4 subscription expired,
 * -7 sign-in rejected, -9 no connection.
 */
public class AuthError
{
    public static final int Unknown = -1;
    public static final int NetworkFailure = -2;
    public static final int SubscriptionExpired = -4;
    public static final int SignIn = -7;
    public static final int NoInternetConnection = -9;

    private final int code;
    private final Throwable originalError;
    /**
     * Text from the server's reply; describe in PugpigAuthorisation prefers it to the original
     * error's message.
     */
    private final String customMessage;

    public AuthError(int code)
    {
        this(code, null, null);
    }

    public AuthError(int code, Throwable originalError, String customMessage)
    {
        this.code = code;
        this.originalError = originalError;
        this.customMessage = customMessage;
    }

    public int code()
    {
        return code;
    }

    public Throwable originalError()
    {
        return originalError;
    }

    public String customMessage()
    {
        return customMessage;
    }
}

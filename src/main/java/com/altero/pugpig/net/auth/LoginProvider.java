package com.altero.pugpig.net.auth;

/** How an account authorisation signs its user in, when not through the app's own form. */
public interface LoginProvider
{
}

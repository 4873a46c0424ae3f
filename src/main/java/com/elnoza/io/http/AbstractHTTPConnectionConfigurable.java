/*
 * Declares the settings every concrete HTTP connection must expose: base URL, credentials or
 * token, timeouts, caching, rate limit and an optional client certificate. It also holds the
 * authentication-method labels that the REST editor uses both as combo-box choices and in its
 * enable rules.
 */
package com.elnoza.io.http;

import com.solrevex.connection.adapter.ConnectionAdapter;

import java.io.File;

/**
 * Abstract base class for configurable HTTP connections.
 */
public abstract class AbstractHTTPConnectionConfigurable extends ConnectionAdapter {

    /**
     * Indices into {@link #AUTHENTICATION_METHODS}.
     */
    public static int AUTHENTICATION_NONE = 0;

    public static int AUTHENTICATION_BASIC = 1;

    /**
     * Position matters because the index constants above point into this array: 0 gives "none" and
     * 1 gives "basic". "token" sits at index 2, which has no named constant here.
     */
    public static String[] AUTHENTICATION_METHODS = new String[] { "none", "basic", "token" };


    /**
     * Getters
     */
    public abstract String getUser();

    public abstract String getBaseURL();

    public abstract String getPassword();

    public abstract int getAuthenticationMethod();

    public abstract String getToken();

    public abstract long getConnectTimeout();

    public abstract long getResponseTimeout();

    public abstract boolean isCacheEnabled();

    public abstract int getRateLimit();

    /**
     * Tells whether a client certificate should be supplied; getCertificateType, getCertificate
     * and getPassphrase describe it.
     */
    public abstract boolean addCertificate();

    public abstract String getCertificateType();

    public abstract File getCertificate();

    public abstract String getPassphrase();

}

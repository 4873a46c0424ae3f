package com.solrevex.extension.oauth.providers;

/**
 * Shared keys. Joined as GROUP_BASIC + "." + PARAM_PROVIDER_TYPE, they give "basic.provider_type".
 */
public final class OAuthConnectionConfig {

    /**
     * configuration param group key
     */
    public static final String GROUP_BASIC = "basic";

    /**
     * configuration param key
     */
    public static final String PARAM_PROVIDER_TYPE = "provider_type";

    private OAuthConnectionConfig() {
    }
}

package com.solrevex.extension.admin.rest.responses.aihub;

/**
 * Where an instance user's account originates from.
 */
public enum InstanceUserOrigin {
    /**
     * user created locally
     */
    LOCAL,
    /**
     * user persisted from LDAP
     */
    LDAP,
    /**
     * user persisted from SAML
     */
    SAML,
    /**
     * user persisted from Keycloak
     */
    KC,
    /**
     * user loaded from custom DB
     */
    DB
}

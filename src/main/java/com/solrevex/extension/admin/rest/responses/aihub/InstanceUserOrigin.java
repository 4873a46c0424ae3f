package com.solrevex.extension.admin.rest.responses.aihub;

/**
 * An enum representing the values for user origin for instance information received from AI Hub
 * server.
 *
 */
public enum InstanceUserOrigin {
	/**
	 * Under Jackson's default settings, a userOrigin value not listed here fails deserialization.
	 */
	LOCAL,
	LDAP,
	SAML,
	KC
}

package com.solrevex.extension.remote.keycloak.jwt;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.tools.config.jwt.JwtClaim;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.keycloak.representations.AccessToken;

/** The {@link JwtClaim} implementation tailored to the structure of a Keycloak payload */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KCJwtClaim extends AccessToken implements JwtClaim {

	/**
	 * the AIHub admin role
	 */
	public static final String AIHUB_ADMIN_ROLE = "aihub:admin";
	private List<String> groups;

	@Override
	public boolean isAdmin() {
		// A token without realm access is treated as non-admin.
		return getRealmAccess() != null && getRealmAccess().isUserInRole(AIHUB_ADMIN_ROLE);
	}

	@Override
	public String getSub() {
		// The subject is reported as the preferred username, not the token's own subject.
		return getPreferredUsername();
	}

	@Override
	public List<String> getGrp() {
		return getGroups();
	}

	/**
	 * The groups
	 *
	 * @return the groups in the claim
	 */
	public List<String> getGroups() {
		// Never null. It returns a copy, so callers cannot change the stored groups.
		return groups == null ? new ArrayList<>() : new ArrayList<>(groups);
	}

	/**
	 * Sets the groups to the underlying list after removing any null values
	 *
	 * @param groups the groups to set
	 */
	public void setGroups(List<String> groups) {
		// A null argument leaves an empty list rather than null, and null entries are removed.
		this.groups = new ArrayList<>();
		if (groups == null) {
			return;
		}
		this.groups.addAll(groups);
		this.groups.removeIf(Objects::isNull);
	}
}

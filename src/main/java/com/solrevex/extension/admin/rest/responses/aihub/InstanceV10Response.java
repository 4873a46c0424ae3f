/*
 * Holds the instance details read from the v10 instance endpoint: product identity and edition,
 * server and core versions, an initialization flag, user origin, commit and time zone. It is a
 * plain data holder with a no-argument constructor, an all-argument constructor, accessors for
 * each field and a toString.
 */
package com.solrevex.extension.admin.rest.responses.aihub;

/**
 * Response from the AI Hub server '/api/v1/instance'.
 *
 */
public class InstanceV10Response {
	private String productID;
	private String productEdition;
	/**
	 * A mapper that binds fields, as RestUtility's does, uses the JSON key "isFullyInitialized";
	 * the accessors follow bean naming, which would give "fullyInitialized" instead.
	 */
	private boolean isFullyInitialized;
	private String serverVersion;
	private String coreVersion;
	/**
	 * A JSON value outside LOCAL, LDAP, SAML and KC fails to map under Jackson's default enum
	 * handling.
	 */
	private InstanceUserOrigin userOrigin;
	private String commit;
	private String timeZone;

	/**
	 * Leaves the strings and the enum null and the flag false until they are filled.
	 */
	public InstanceV10Response() {

	}

	public InstanceV10Response(String productID, String productEdition, boolean isFullyInitialized, String serverVersion, String coreVersion, InstanceUserOrigin userOrigin, String commit, String timeZone) {
		this.productID = productID;
		this.productEdition = productEdition;
		this.isFullyInitialized = isFullyInitialized;
		this.serverVersion = serverVersion;
		this.coreVersion = coreVersion;
		this.userOrigin = userOrigin;
		this.commit = commit;
		this.timeZone = timeZone;
	}

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public String getProductEdition() {
		return productEdition;
	}

	public void setProductEdition(String productEdition) {
		this.productEdition = productEdition;
	}

	public boolean isFullyInitialized() {
		return isFullyInitialized;
	}

	public void setFullyInitialized(boolean fullyInitialized) {
		isFullyInitialized = fullyInitialized;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public String getCoreVersion() {
		return coreVersion;
	}

	public void setCoreVersion(String coreVersion) {
		this.coreVersion = coreVersion;
	}

	public InstanceUserOrigin getUserOrigin() {
		return userOrigin;
	}

	public void setUserOrigin(InstanceUserOrigin userOrigin) {
		this.userOrigin = userOrigin;
	}

	public String getCommit() {
		return commit;
	}

	public void setCommit(String commit) {
		this.commit = commit;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * Quotes the string fields but not the flag or the enum; null fields print as null.
	 */
	@Override
	public String toString() {
		return "InstanceV10Response{" +
				"productID='" + productID + '\'' +
				", productEdition='" + productEdition + '\'' +
				", isFullyInitialized=" + isFullyInitialized +
				", serverVersion='" + serverVersion + '\'' +
				", coreVersion='" + coreVersion + '\'' +
				", userOrigin=" + userOrigin +
				", commit='" + commit + '\'' +
				", timeZone='" + timeZone + '\'' +
				'}';
	}
}

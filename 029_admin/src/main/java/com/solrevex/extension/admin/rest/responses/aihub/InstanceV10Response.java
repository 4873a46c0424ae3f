/*
 * Holds the instance description for version 10 servers as plain fields with getters and setters,
 * and prints every field in toString. An instance is filled either by the no-argument constructor
 * followed by setters or by the all-arguments constructor. Neither path validates values or checks
 * for null.
 */
package com.solrevex.extension.admin.rest.responses.aihub;

/**
 * The response from /api/v1/instance resource.
 */
public class InstanceV10Response {

	private String productID;

	private String productEdition;

	/**
	 * Primitive, so it reads false until something sets it.
	 */
	private boolean isFullyInitialized;

	private String serverVersion;

	private String coreVersion;

	/**
	 * toString prints this through its own toString, and prints null when unset.
	 */
	private InstanceUserOrigin userOrigin;

	private String commit;

	private String timeZone;


	/**
	 * Leaves every reference field null and the boolean false until the setters fill them.
	 */
	public InstanceV10Response() {
	}

	/**
	 * Stores each argument as given, in the same order as the fields are declared.
	 */
	public InstanceV10Response(String productID, String productEdition, boolean isFullyInitialized, String serverVersion,
							   String coreVersion, InstanceUserOrigin userOrigin, String commit, String timeZone) {
		this.productID = productID;
		this.productEdition = productEdition;
		this.isFullyInitialized = isFullyInitialized;
		this.serverVersion = serverVersion;
		this.coreVersion = coreVersion;
		this.userOrigin = userOrigin;
		this.commit = commit;
		this.timeZone = timeZone;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public void setProductEdition(String productEdition) {
		this.productEdition = productEdition;
	}

	/**
	 * Named without the is prefix, unlike the field and its getter isFullyInitialized.
	 */
	public void setFullyInitialized(boolean fullyInitialized) {
		isFullyInitialized = fullyInitialized;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public void setCoreVersion(String coreVersion) {
		this.coreVersion = coreVersion;
	}

	public void setUserOrigin(InstanceUserOrigin userOrigin) {
		this.userOrigin = userOrigin;
	}

	public void setCommit(String commit) {
		this.commit = commit;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getProductID() {
		return productID;
	}

	public String getProductEdition() {
		return productEdition;
	}

	public boolean isFullyInitialized() {
		return isFullyInitialized;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getCoreVersion() {
		return coreVersion;
	}

	public InstanceUserOrigin getUserOrigin() {
		return userOrigin;
	}

	public String getCommit() {
		return commit;
	}

	public String getTimeZone() {
		return timeZone;
	}

	@Override
	public String toString() {
		// Wraps the string fields in quotes but not the boolean or userOrigin, so a null string
		// prints as 'null' inside quotes.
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

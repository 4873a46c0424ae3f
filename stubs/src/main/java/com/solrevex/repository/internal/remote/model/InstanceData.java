// Stand-in for the SolreVex Studio core: a server's answer to api/v1/instance (version, core version, edition, sign-in origin).
package com.solrevex.repository.internal.remote.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.solrevex.gui.tools.VersionNumber;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InstanceData {

	private int responseCode;
	@JsonProperty("serverVersion")
	private String version;
	@JsonProperty("coreVersion")
	private String coreVersion;
	private String productEdition;
	private String userOrigin;
	private boolean fullyInitialized;

	@JsonIgnore
	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/** The server's version ("serverVersion"), or null where it named none. */
	@JsonIgnore
	public VersionNumber getServerVersion() {
		return version == null ? null : new VersionNumber(version);
	}

	@JsonIgnore
	public VersionNumber getServerCoreVersion() {
		return coreVersion == null ? null : new VersionNumber(coreVersion);
	}

	public String getProductEdition() {
		return productEdition;
	}

	public void setProductEdition(String productEdition) {
		this.productEdition = productEdition;
	}

	public String getUserOrigin() {
		return userOrigin;
	}

	public void setUserOrigin(String userOrigin) {
		this.userOrigin = userOrigin;
	}

	public boolean isFullyInitialized() {
		return fullyInitialized;
	}

	public void setFullyInitialized(boolean fullyInitialized) {
		this.fullyInitialized = fullyInitialized;
	}
}

package com.solrevex.extension.sharepoint_connector.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The site resource that the Graph API gives for a site lookup; only its id is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InitialGraphResponse {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}
}

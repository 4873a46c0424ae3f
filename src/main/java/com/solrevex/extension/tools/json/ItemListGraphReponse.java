package com.solrevex.extension.tools.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Class ItemListGraphReponse parses from JSON into a Java object containing
 * information about the response from the Graph API
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemListGraphReponse {

	public String odata;

	/**
	 * Entries from the response's "value" array. This stays null when the key is absent, and other
	 * top-level keys are skipped by the class annotation.
	 */
	public List<SharepointEntry> value;

	/**
	 * The address of the next page of entries, null on the last page.
	 */
	@JsonProperty("@odata.nextLink")
	public String nextLink;

	@JsonProperty("@odata.context")
	public void setOdata(final String odata) {
		this.odata = odata;
	}

	public List<SharepointEntry> getValue() {
		return value;
	}

	public void setValue(final List<SharepointEntry> value) {
		this.value = value;
	}

	@JsonProperty("@odata.context")
	public String getOdata() {
		return odata;
	}

	public String getNextLink() {
		return nextLink;
	}

}

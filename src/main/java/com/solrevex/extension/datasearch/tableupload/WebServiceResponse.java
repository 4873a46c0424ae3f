package com.solrevex.extension.datasearch.tableupload;

import com.solrevex.operator.ResultObjectAdapter;

/**
 * The reply text of a data search server to an upload or a repository creation.
 */
public class WebServiceResponse extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final String response;

	public WebServiceResponse(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}

	@Override
	public String toString() {
		return response;
	}
}

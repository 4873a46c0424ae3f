package com.solrevex.extension.datasearch.tableupload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server's reply to a bulk upload: the upload's SHA-1 id as message and its status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JSONBulkUploadResponse {

	private String message;
	private String status;

	public JSONBulkUploadResponse() {
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}

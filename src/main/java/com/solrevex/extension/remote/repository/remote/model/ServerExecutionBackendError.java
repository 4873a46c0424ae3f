package com.solrevex.extension.remote.repository.remote.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Json wrapper class for an error answer of the server's execution backend */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerExecutionBackendError {

	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}

package com.solrevex.extension.admin.rest.responses.aihub;

/**
 * Responses from the AI Hub server that is thrown when a bad requests is sent to the server
 *
 */
public class AiHubErrorResponse {

	/**
	 * No setters exist. The shared mapper fills these fields directly.
	 */
	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}

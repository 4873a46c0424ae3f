package com.solrevex.extension.remote.keycloak.dto;

/** Json wrapper class for the AIHub auth info response */
public class AuthInfoResponse {

	/**
	 * frontend, studio and jupyter have only getters and may be null when not supplied.
	 */
	private AuthInfoItemResponse frontend;
	private AuthInfoItemResponse studio;
	private AuthInfoItemResponse jupyter;
	/**
	 * 0 until setResponseCode is called.
	 */
	private int responseCode;

	/**
	 * The auth information for the frontend part
	 *
	 * @return auth information item
	 */
	public AuthInfoItemResponse getFrontend() {
		return frontend;
	}

	/**
	 * The auth information for the studio part
	 *
	 * @return auth information item
	 */
	public AuthInfoItemResponse getStudio() {
		return studio;
	}

	/**
	 * The auth information for the jupyter part
	 *
	 * @return auth information item
	 */
	public AuthInfoItemResponse getJupyter() {
		return jupyter;
	}

	/**
	 * The http response code of obtaining the authentication information
	 *
	 * @return httpResponse code
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Sets the httpResponse code
	 *
	 * @param responseCode the response code
	 */
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
}

package com.solrevex.extension.admin.rest.responses.aihub;

/**
 * Response received from the AI Hub endpoint '/api/v1/auth/info'.
 */
public class AuthInfoResponse {
	private AuthInfoItemResponse frontend;
	private AuthInfoItemResponse studio;
	private AuthInfoItemResponse jupyter;

	public AuthInfoResponse() {
	}

	/**
	 * Each item may be left null. toString accepts that.
	 */
	public AuthInfoResponse(AuthInfoItemResponse frontend, AuthInfoItemResponse studio, AuthInfoItemResponse jupyter) {
		this.frontend = frontend;
		this.studio = studio;
		this.jupyter = jupyter;
	}

	public AuthInfoItemResponse getFrontend() {
		return frontend;
	}

	public void setFrontend(AuthInfoItemResponse frontend) {
		this.frontend = frontend;
	}

	public AuthInfoItemResponse getStudio() {
		return studio;
	}

	public void setStudio(AuthInfoItemResponse studio) {
		this.studio = studio;
	}

	public AuthInfoItemResponse getJupyter() {
		return jupyter;
	}

	public void setJupyter(AuthInfoItemResponse jupyter) {
		this.jupyter = jupyter;
	}

	@Override
	public String toString() {
		// Any of frontend, studio or jupyter may be null, for example
		// when it is absent from the JSON.
		return "AuthInfoResponse{" + "frontend=" + frontend + ", studio=" + studio + ", jupyter=" + jupyter + '}';
	}
}

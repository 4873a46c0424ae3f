package com.solrevex.extension.admin.operator.aihubapi.exceptions;

/**
 * Error types of the admin tools; each carries the code that an {@link AdminToolsException} reports.
 */
public enum AdminToolsError {
	GENERAL_ERROR("admin.general_error"),
	REST_ERROR("admin.rest_error"),
	REST_EMPTY_BODY_ERROR("admin.rest_empty_body_error"),
	REST_NO_CONTENT("admin.rest_no_content"),
	REST_PARSING_ERROR("admin.rest_parsing_error"),
	ILLEGAL_ARGUMENT_ERROR("admin.illegal_argument_error");

	private final String code;

	AdminToolsError(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}

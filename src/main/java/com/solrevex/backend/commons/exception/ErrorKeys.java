/*
 * Fixed set of dotted string keys, one per enum constant, that the exception subclasses pass as
 * default keys and that ServiceException turns back into strings through getKey.
 */
package com.solrevex.backend.commons.exception;

public enum ErrorKeys implements ErrorKeyV1 {
    GENERIC_ILLEGAL_ARGUMENT("generic.illegal_argument"),
    GENERIC_MISSING_ARGUMENT("generic.missing_argument"),
    GENERIC_NOT_A_UUID("generic.not_a_uuid"),
    GENERIC_RESOURCE_NOT_FOUND("generic.resource_not_found"),
    GENERIC_AUTH_EXPIRED("generic.auth_expired"),
    GENERIC_INTERNAL_ERROR("generic.internal_error"),
    GENERIC_CANNOT_BE_NULL("generic.cannot_be_null"),
    GENERIC_CANNOT_BE_BLANK("generic.cannot_be_blank"),
    GENERIC_IS_NULL_OR_HAS_TEXT("generic.is_null_or_has_text"),
    GENERIC_UNAUTHORIZED("generic.unauthorized"),
    GENERIC_FORBIDDEN("generic.forbidden"),
    GENERIC_CONFLICT("generic.conflict"),
    EXTERNAL_SERVICE_FAILED("external.service.failed"),
    REQUESTED_TOO_EARLY("requested.too_early"),
    /**
     * The lone semicolon ends the constant list, so new constants can be added above it, each with
     * a trailing comma.
     */
    ;

    private final String key;

    private ErrorKeys(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return this.key;
    }
}

/*
 * Catalogue of error categories, each tied to an HTTP status number that getCode reads.
 */
package com.solrevex.backend.commons.exception;

public enum ServiceError implements ServiceErrorDescriptor {
    GENERAL_ERROR(500),
    ILLEGAL_ARGUMENT(400),
    UNAUTHORIZED(401),
    ACCESS_FORBIDDEN(403),
    NOT_FOUND(404),
    CONFLICT(409),
    /**
     * OUTDATED_MODIFICATION and OUTDATED_DATA share 410, so the number alone cannot tell them
     * apart.
     */
    OUTDATED_MODIFICATION(410),
    DATA_TOO_LARGE(413),
    OUTDATED_DATA(410),
    EXTERNAL_SERVICE_ERROR(424),
    TOO_EARLY_SERVICE_ERROR(425),
    NOT_YET_IMPLEMENTED(501);
    private final int code;

    private ServiceError(final int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return this.code;
    }
}

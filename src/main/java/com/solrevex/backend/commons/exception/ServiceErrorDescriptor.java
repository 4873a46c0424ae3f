/*
 * Anything that supplies a numeric status code to a ServiceException constructor.
 */
package com.solrevex.backend.commons.exception;

public interface ServiceErrorDescriptor {
    int getCode();
}

/*
 * Contract for an error identifier that yields its string key, which ServiceException.getErrorKey
 * reads.
 */
package com.solrevex.backend.commons.exception;

public interface ErrorKeyV1 {

    String getKey();
}

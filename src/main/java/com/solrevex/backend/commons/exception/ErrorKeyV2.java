/*
 * Adds bounds on how many message arguments a key accepts to the plain string-key contract.
 */
package com.solrevex.backend.commons.exception;

public interface ErrorKeyV2 extends ErrorKeyV1 {

    int getMinArgumentCount();

    int getMaxArgumentCount();

}

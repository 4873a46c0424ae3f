// Stand-in for com.tableau.hyperapi, which no registry serves: turns a HyperAPI error into an exception.
package com.tableau.hyperapi;

import com.sun.jna.Pointer;

final class NativeHandleHelpers {

    private NativeHandleHelpers() {
    }

    static void throwHyperExceptionOnError(Pointer error) {
        if (error != null) {
            throw new HyperException(error);
        }
    }
}

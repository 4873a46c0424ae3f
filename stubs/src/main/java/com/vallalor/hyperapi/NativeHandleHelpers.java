// Stand-in for com.vallalor.hyperapi, which no registry serves: turns a HyperAPI error into an exception.
package com.vallalor.hyperapi;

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

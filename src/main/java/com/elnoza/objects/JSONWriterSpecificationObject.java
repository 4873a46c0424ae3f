/*
 * Result object that carries a single WriteFunction between operators, stored as given and
 * returned unchanged by its getter.
 */
package com.elnoza.objects;

import com.elnoza.json.WriteFunction;
import com.solrevex.operator.ResultObjectAdapter;

public class JSONWriterSpecificationObject extends ResultObjectAdapter {

    private static final long serialVersionUID = -8614567753003430868L;

    private WriteFunction writeFunction;

    public JSONWriterSpecificationObject(WriteFunction writeFunction) {
        this.writeFunction = writeFunction;
    }

    public WriteFunction getWriteFunction() {
        return writeFunction;
    }

}

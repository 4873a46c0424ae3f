/*
 * Base for objects that write part of a JSON document to a Jackson generator using a shared
 * WriteContext. Subclasses implement the three-argument write. The two-argument form writes with
 * scope checking off. isInScope lets subclasses skip examples that do not match the context's
 * current key values.
 */
package com.elnoza.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.operator.UserError;

import java.io.IOException;
import java.io.Serializable;

public abstract class WriteFunction implements Serializable {

    public void write(JsonGenerator out, WriteContext context) throws IOException, UserError {
        write(out, context, false);
    }

    public abstract void write(JsonGenerator out, WriteContext context, boolean checkScope) throws IOException, UserError;

    /**
     * Returns true only if the example has every context attribute and each value matches. With an
     * empty context, any non-null example passes. For example, with context {region="north"}, a
     * north example passes, while south or a missing region fails.
     */
    public boolean isInScope(WriteContext context, Example example) {
        if (example == null) {
            return false;
        }
        for (String contextAttribute : context.getContextAttributes()) {
            Attribute attribute = example.getAttributes().get(contextAttribute);
            if (attribute == null) {
                return false;
            }
            if (attribute.isNominal()) {
                if (!context.isInContext(contextAttribute, example.getNominalValue(attribute))) {
                    return false;
                }
            } else {
                if (!context.isInContext(contextAttribute, example.getValue(attribute))) {
                    return false;
                }
            }
        }

        return true;
    }

}

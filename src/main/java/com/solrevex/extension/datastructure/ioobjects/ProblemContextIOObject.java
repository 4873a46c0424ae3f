/*
 * Wraps a ProblemContext as a process result that can be stored as JSON. ProblemContextMetaData is
 * built from the context this object returns.
 */
package com.solrevex.extension.datastructure.ioobjects;

import com.solrevex.extension.datastructure.problemcontext.ProblemContext;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.versioned.JsonStorableIOObject;

public class ProblemContextIOObject extends ResultObjectAdapter implements JsonStorableIOObject {

    private static final long serialVersionUID = -6046833603711841664L;

    /**
     * Final and set once. The private constructor leaves it null, and toString needs it to be set.
     */
    private final ProblemContext problemContext;

    private ProblemContextIOObject() {
        problemContext = null;
    }

    public ProblemContextIOObject(ProblemContext problemContext) {
        this.problemContext = problemContext;
    }

    public ProblemContext getProblemContext() {
        return problemContext;
    }

    @Override
    public String toString() {
        return problemContext.toString();
    }

}

/*
 * Port metadata carrying a ProblemContext for ProblemContextIOObject results. Unlike the schema
 * metadata classes, it can be changed after construction through setProblemContext. clone copies
 * the context with createClone.
 */
package com.solrevex.extension.datastructure.ioobjects;

import com.solrevex.extension.datastructure.problemcontext.ProblemContext;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

public class ProblemContextMetaData extends MetaData {

    private static final long serialVersionUID = -245117155671747048L;

    /**
     * Null after the no-argument and data-class constructors, and clone skips the copy in that
     * case.
     */
    private ProblemContext problemContext = null;

    public ProblemContextMetaData() {
    }

    public ProblemContextMetaData(final Class<? extends IOObject> dataClass) {
        super(dataClass);
    }

    public ProblemContextMetaData(final ProblemContext problemContext) {
        super(ProblemContextIOObject.class);
        this.problemContext = problemContext;
    }

    public ProblemContextMetaData(final ProblemContextIOObject problemContextIOObject, final boolean shortened) {
        // Keeps the object's context reference rather than a copy, so the metadata and the result
        // share one ProblemContext until the metadata is cloned.
        this(problemContextIOObject.getProblemContext());
    }

    public ProblemContext getProblemContext() {
        return problemContext;
    }

    public void setProblemContext(final ProblemContext problemContext) {
        this.problemContext = problemContext;
    }

    @Override
    public ProblemContextMetaData clone() {
        final ProblemContextMetaData clone = (ProblemContextMetaData) super.clone();
        if (getProblemContext() != null) {
            clone.problemContext = getProblemContext().createClone();
        }
        return clone;
    }
}

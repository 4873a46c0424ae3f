/*
 * Builds one documentation record from an operator template and serves it for every lookup, so the
 * bundle behaves as a single-entry resource bundle whose content is fixed when the constructor
 * runs.
 */
package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.tools.documentation.OperatorDocBundle;
import com.solrevex.tools.documentation.OperatorDocumentation;

import java.util.Collections;

/**
 * Provides documentation for the ProcessDefined Operators.
 *
 */
public class ProcessDefinedOperatorDocBundle extends OperatorDocBundle {
    private final OperatorDocumentation documentation;

    public ProcessDefinedOperatorDocBundle(final String operatorKey, final CustomOperatorTemplate template) {
        documentation = new OperatorDocumentation(operatorKey);
        documentation.setName(template.getName());
        documentation.setShortName(template.getName());
        documentation.setTags(Collections.singletonList("process_defined"));
        documentation.setDocumentation(template.getDescription());
        documentation.setSynopsis(template.getSynopsis());
    }


    @Override
    protected Object handleGetObject(String key) {
        // The key is not checked, so any key, even one unrelated to this operator, returns the
        // same documentation object.
        return documentation;
    }
}

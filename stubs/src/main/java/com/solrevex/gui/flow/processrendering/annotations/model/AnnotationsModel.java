// Stand-in for the SolreVex Studio core: the annotations of one operator, in drawing order.
package com.solrevex.gui.flow.processrendering.annotations.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnnotationsModel {

	private final List<WorkflowAnnotation> annotations = new ArrayList<>();

	public void add(WorkflowAnnotation annotation) {
		annotations.add(annotation);
	}

	public List<WorkflowAnnotation> getAnnotationsDrawOrder() {
		return Collections.unmodifiableList(annotations);
	}
}

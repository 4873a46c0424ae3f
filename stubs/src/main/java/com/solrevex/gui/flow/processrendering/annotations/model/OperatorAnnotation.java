// Stand-in for the SolreVex Studio core: a note attached to an operator.
package com.solrevex.gui.flow.processrendering.annotations.model;

import com.solrevex.operator.Operator;

public class OperatorAnnotation extends WorkflowAnnotation {

	private Operator attachedTo;
	private String comment;

	public Operator getAttachedTo() {
		return attachedTo;
	}

	public void setAttachedTo(Operator attachedTo) {
		this.attachedTo = attachedTo;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}

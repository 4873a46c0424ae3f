// Stand-in for the SolreVex Studio core: what the process view shows: the displayed operator chain (no view draws it here).
package com.solrevex.gui.flow.processrendering.model;

import com.solrevex.operator.OperatorChain;

public class ProcessRendererModel {

	private OperatorChain displayedChain;

	public void setDisplayedChain(OperatorChain displayedChain) {
		this.displayedChain = displayedChain;
	}

	private final java.util.List<com.solrevex.operator.Operator> selectedOperators = new java.util.ArrayList<>();
	private final java.util.Map<com.solrevex.operator.Operator, java.awt.geom.Rectangle2D> operatorRects = new java.util.HashMap<>();
	private final java.util.Map<com.solrevex.operator.Operator, com.solrevex.gui.flow.processrendering.annotations.model.AnnotationsModel> annotations =
			new java.util.HashMap<>();

	public java.util.List<com.solrevex.operator.Operator> getSelectedOperators() {
		return java.util.Collections.unmodifiableList(selectedOperators);
	}

	public void addOperatorToSelection(com.solrevex.operator.Operator operator) {
		selectedOperators.add(operator);
	}

	public void removeOperatorFromSelection(com.solrevex.operator.Operator operator) {
		selectedOperators.remove(operator);
	}

	/** Where the operator is drawn, or null if it has no place yet. */
	public java.awt.geom.Rectangle2D getOperatorRect(com.solrevex.operator.Operator operator) {
		return operatorRects.get(operator);
	}

	public void setOperatorRect(com.solrevex.operator.Operator operator, java.awt.geom.Rectangle2D rect) {
		operatorRects.put(operator, rect);
	}

	/** The annotations attached to the operator, or null if it has none. */
	public com.solrevex.gui.flow.processrendering.annotations.model.AnnotationsModel getOperatorAnnotations(
			com.solrevex.operator.Operator operator) {
		return annotations.get(operator);
	}

	public void addOperatorAnnotation(com.solrevex.gui.flow.processrendering.annotations.model.OperatorAnnotation annotation) {
		annotations.computeIfAbsent(annotation.getAttachedTo(),
				o -> new com.solrevex.gui.flow.processrendering.annotations.model.AnnotationsModel()).add(annotation);
	}

	/** Tells the process view that another chain is displayed; no view listens here. */
	public void fireDisplayedChainChanged() {}
}

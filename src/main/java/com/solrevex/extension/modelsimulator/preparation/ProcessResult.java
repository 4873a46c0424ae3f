package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.Process;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.flow.processrendering.annotations.model.OperatorAnnotation;
import com.solrevex.operator.Operator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The process that a {@link DataPath} created: the operator from which the new part starts, and the notes of
 * the steps, which are attached to their operators once the process is shown.
 */
public class ProcessResult {

	private final Process process;
	private Operator entryForAutoArrangement;
	private final Map<Operator, String> annotations = new LinkedHashMap<>();

	public ProcessResult(Process process) {
		this.process = process;
	}

	public Process getProcess() {
		return process;
	}

	public Operator getEntryForAutoArrangement() {
		return entryForAutoArrangement;
	}

	void setEntryForAutoArrangement(Operator entry) {
		this.entryForAutoArrangement = entry;
	}

	void addAnnotation(Operator operator, String note) {
		annotations.put(operator, note);
	}

	public Map<Operator, String> getAnnotations() {
		return annotations;
	}

	/** Attaches each step's note to its operator in the shown process. */
	public void addAllAnnotations() {
		for (Map.Entry<Operator, String> entry : annotations.entrySet()) {
			OperatorAnnotation annotation = new OperatorAnnotation();
			annotation.setAttachedTo(entry.getKey());
			annotation.setComment(entry.getValue());
			SolreVexGUI.getMainFrame().getProcessPanel().getProcessRenderer().getModel().addOperatorAnnotation(annotation);
		}
	}
}

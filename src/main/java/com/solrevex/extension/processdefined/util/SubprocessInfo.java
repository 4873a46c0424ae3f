package com.solrevex.extension.processdefined.util;

/**
 * Holds information about the process description implied by the process setup panel
 */
public class SubprocessInfo {

	/**
	 * This is an immutable snapshot. Counts and name are stored exactly as given, without range or
	 * null checks.
	 */
	private final int inputs;
	private final int outputs;
	private final String name;

	/**
	 * Creates a subprocess description info object to hold gui creation information
	 *
	 * @param inputs
	 * 		updated amount of inputs
	 * @param outputs
	 * 		updated amount of outputs
	 * @param name
	 * 		updated subprocess name
	 */
	public SubprocessInfo(int inputs, int outputs, String name) {
		this.inputs = inputs;
		this.outputs = outputs;
		this.name = name;
	}

	public int getOutputs() {
		return outputs;
	}

	public int getInputs() {
		return inputs;
	}

	public String getName() {
		return name;
	}


}

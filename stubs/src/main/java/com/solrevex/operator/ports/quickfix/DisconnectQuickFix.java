// Stand-in for the SolreVex Studio core: a fix that removes the connection between an output and an input port.
package com.solrevex.operator.ports.quickfix;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class DisconnectQuickFix implements QuickFix {

	private final OutputPort output;
	private final InputPort input;

	public DisconnectQuickFix(OutputPort output, InputPort input) {
		this.output = output;
		this.input = input;
	}

	@Override
	public void apply() {
		if (output != null && output.getDestination() == input) {
			output.disconnect();
		}
	}

	@Override
	public int getRating() {
		return MAX_RATING;
	}

	@Override
	public String toString() {
		return "Disconnect " + input.getSpec();
	}
}

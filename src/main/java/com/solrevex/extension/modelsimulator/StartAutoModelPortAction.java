package com.solrevex.extension.modelsimulator;

import com.solrevex.example.ExampleSet;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.ports.Port;

import java.awt.event.ActionEvent;

/**
 * The action of an output port holding data: opens the data in Auto Model (stored in the temporary
 * repository first).
 */
public class StartAutoModelPortAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	private final transient Port<?, ?> port;

	public StartAutoModelPortAction(Port<?, ?> port) {
		super("port_auto_model");
		this.port = port;
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		ExampleSet exampleSet = port.getDataAsOrNull(ExampleSet.class);
		if (exampleSet != null) {
			StartAutoModelResultsAction.openDataInAutoModel(exampleSet);
			UsageStatistics.logAutoModelAction(UsageStatistics.AM_RESULT_ACTION);
		}
	}
}

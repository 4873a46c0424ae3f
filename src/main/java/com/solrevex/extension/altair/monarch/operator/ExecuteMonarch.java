package com.solrevex.extension.altair.monarch.operator;

import com.solrevex.extension.altair.monarch.ioo.MonarchOptions;
import com.solrevex.extension.altair.monarch.tools.MonarchTools;
import com.solrevex.extension.altair.monarch.tools.MonarchWorkspaceProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;
import com.solrevex.operator.ports.metadata.SimplePrecondition;

import java.util.ArrayList;
import java.util.List;

/**
 * SolreVex Studio operator that will perform the execution of the Monarch Data Prep Studio
 * workspace provided by a {@link MonarchWorkspaceProvider} and process options provided via the input
 * options port.
 *
 */
public class ExecuteMonarch extends Operator {


	/**
	 * A new options port appears whenever the last one is connected; the false flag makes each
	 * port optional, with MonarchOptions metadata expected.
	 */
	private final InputPortExtender optionsInputExtender = new InputPortExtender("options", getInputPorts()) {

		@Override
		protected Precondition makePrecondition(InputPort port) {
			return new SimplePrecondition(port, new MetaData(MonarchOptions.class), false);
		}
	};

	/**
	 * Constructor for operator.
	 *
	 * @param description
	 */
	public ExecuteMonarch(OperatorDescription description) {
		super(description);
		// Must run in the constructor so that the first options port exists.
		optionsInputExtender.start();
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		// At setup a missing workspace is only a warning; doWork turns the same condition into a
		// user error.
		if (MonarchTools.findMonarchWorkspace(this) == null) {
			addError(MonarchTools.missingWorkspaceProcessSetupError(this, ProcessSetupError.Severity.WARNING));
		}
	}

	@Override
	public void doWork() throws OperatorException {

		MonarchWorkspaceProvider ws = MonarchTools.findMonarchWorkspace(this);
		if (ws == null) {
			throw MonarchTools.missingWorkspaceUserError(this);
		}

		// add first the workspace to the list of options
		List<MonarchOptions> options = new ArrayList<>();
		// add ws which is the path to workspace file
		options.add(new MonarchOptions("/dpwx:" + ws.monarchWorkSpace().getAbsolutePath(), ws.monarchWorkSpacePW()));
		// Options from the connected options ports follow the workspace option.
		options.addAll(optionsInputExtender.getData(MonarchOptions.class, true));
		MonarchTools.runMonarch(this, ws.monarchExe(), options, true, true);
	}


}

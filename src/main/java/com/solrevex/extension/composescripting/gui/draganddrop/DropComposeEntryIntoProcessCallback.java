/*
 * Handles a repository binary entry dropped into a process by delegating to the shared
 * ComposeOperatorFactory, which returns a file loader wired to a scripting operator.
 * willReturnOperator answers true for every entry, so the operator-creation path is taken and
 * triggerAction only logs a warning.
 */
package com.solrevex.extension.composescripting.gui.draganddrop;

import com.solrevex.gui.dnd.DropBinaryEntryIntoProcessCallback;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.tools.LogService;

import java.util.List;

public class DropComposeEntryIntoProcessCallback implements DropBinaryEntryIntoProcessCallback {

	@Override
	public List<Operator> createAndConfigureOperatorsForDroppedEntry(BinaryEntry binaryEntry, com.solrevex.Process process)
			throws OperatorCreationException {
		return ComposeOperatorFactory.getInstance().create(binaryEntry, process);
	}

	@Override
	public void triggerAction(BinaryEntry binaryEntry) {
		LogService.getRoot().warning("DropComposeEntryIntoProcessCallback.triggerAction() should never executed.");
	}

	@Override
	public boolean willReturnOperator(BinaryEntry binaryEntry) {
		return true;
	}
}

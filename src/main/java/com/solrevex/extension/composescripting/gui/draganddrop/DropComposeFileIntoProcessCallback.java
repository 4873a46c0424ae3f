/*
 * Handles an oml file dropped from the file system into a process; the shared
 * ComposeOperatorFactory turns the path into a single scripting operator. willReturnOperator
 * always answers true, so the operator path is taken and triggerAction merely logs.
 */
package com.solrevex.extension.composescripting.gui.draganddrop;

import com.solrevex.gui.dnd.DropFileIntoProcessCallback;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.tools.LogService;

import java.nio.file.Path;
import java.util.List;

public class DropComposeFileIntoProcessCallback implements DropFileIntoProcessCallback {

	@Override
	public List<Operator> createAndConfigureOperatorsForDroppedFile(Path filePath) throws OperatorCreationException {
		return ComposeOperatorFactory.getInstance().create(filePath);
	}

	@Override
	public void triggerAction(Path filePath) {
		LogService.getRoot()
				.warning("DropFileIntoProcessCallback.triggerAction() should never executed.");
	}

	@Override
	public boolean willReturnOperator(Path filePath) {
		return true;
	}
}

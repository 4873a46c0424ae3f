// Stand-in for the SolreVex Studio core: what a file of a given suffix dropped onto a process becomes.
package com.solrevex.gui.dnd;

import java.nio.file.Path;
import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;

public interface DropFileIntoProcessCallback {

	List<Operator> createAndConfigureOperatorsForDroppedFile(Path filePath) throws OperatorCreationException;

	void triggerAction(Path filePath);

	boolean willReturnOperator(Path filePath);
}

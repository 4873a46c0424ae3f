// Stand-in for the SolreVex Studio core: what a repository entry of a given suffix dropped onto a process becomes.
package com.solrevex.gui.dnd;

import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.repository.BinaryEntry;

public interface DropBinaryEntryIntoProcessCallback {

	List<Operator> createAndConfigureOperatorsForDroppedEntry(BinaryEntry binaryEntry, com.solrevex.Process process)
			throws OperatorCreationException;

	void triggerAction(BinaryEntry binaryEntry);

	boolean willReturnOperator(BinaryEntry binaryEntry);
}

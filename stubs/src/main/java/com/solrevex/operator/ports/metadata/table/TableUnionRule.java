// Stand-in for the SolreVex Studio core: the meta data of two joined tables: the left's columns, then the right's,
// a right column whose label the left has renamed with the postfix (left out where the postfix is null).
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;

public class TableUnionRule implements MDTransformationRule {

	private final InputPort leftInput;
	private final InputPort rightInput;
	private final OutputPort outputPort;
	private final String postfix;

	public TableUnionRule(InputPort leftInput, InputPort rightInput, OutputPort outputPort, String postfix) {
		this.leftInput = leftInput;
		this.rightInput = rightInput;
		this.outputPort = outputPort;
		this.postfix = postfix;
	}

	protected String getPostfix() {
		return postfix;
	}

	@Override
	public void transformMD() {
		TableMetaData left = TablePassThroughRule.asTableMetaData(leftInput.getMetaData());
		TableMetaData right = TablePassThroughRule.asTableMetaData(rightInput.getMetaData());
		if (left == null || right == null) {
			outputPort.deliverMD(null);
			return;
		}
		TableMetaData result = modifyMetaData(left, right);
		result.addToHistory(outputPort);
		outputPort.deliverMD(result);
	}

	protected TableMetaData modifyMetaData(TableMetaData leftMD, TableMetaData rightMD) {
		TableMetaDataBuilder builder = new TableMetaDataBuilder(leftMD);
		String currentPostfix = getPostfix();
		for (String label : rightMD.labels()) {
			if (!builder.contains(label)) {
				builder.add(label, rightMD.column(label));
			} else if (currentPostfix != null && !builder.contains(label + currentPostfix)) {
				builder.add(label + currentPostfix, rightMD.column(label));
			}
		}
		return builder.build();
	}
}

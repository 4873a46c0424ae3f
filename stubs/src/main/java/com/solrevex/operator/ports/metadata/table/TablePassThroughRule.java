// Stand-in for the SolreVex Studio core: hands the input's table meta data (a copy, example set meta data converted) to an output.
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.tools.Ontology;

public class TablePassThroughRule implements MDTransformationRule {

	private final InputPort inputPort;
	private final OutputPort outputPort;
	private final SetRelation relation;

	public TablePassThroughRule(InputPort inputPort, OutputPort outputPort, SetRelation relation) {
		this.inputPort = inputPort;
		this.outputPort = outputPort;
		this.relation = relation;
	}

	@Override
	public void transformMD() {
		TableMetaData metaData = asTableMetaData(inputPort.getMetaData());
		if (metaData == null) {
			outputPort.deliverMD(null);
			return;
		}
		TableMetaData merged = new TableMetaDataBuilder(metaData).mergeColumnSetRelation(relation).build();
		outputPort.deliverMD(modifyTableMetaData(merged));
	}

	/** Changes the meta data handed on; the given meta data is a copy. */
	public TableMetaData modifyTableMetaData(TableMetaData metaData) {
		return metaData;
	}

	/** Table meta data as it is, example set meta data converted, else null. */
	public static TableMetaData asTableMetaData(MetaData metaData) {
		if (metaData instanceof TableMetaData) {
			return ((TableMetaData) metaData).clone();
		}
		if (!(metaData instanceof ExampleSetMetaData)) {
			return null;
		}
		ExampleSetMetaData emd = (ExampleSetMetaData) metaData;
		TableMetaDataBuilder builder = new TableMetaDataBuilder(emd.getNumberOfExamples());
		for (AttributeMetaData amd : emd.getAllAttributes()) {
			int type = amd.getValueType();
			ColumnType<?> columnType = Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.NOMINAL) ? ColumnType.NOMINAL
					: Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.INTEGER) ? ColumnType.INTEGER_53_BIT
					: Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.NUMERICAL) ? ColumnType.REAL
					: Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.DATE_TIME) ? ColumnType.DATETIME : null;
			ColumnInfoBuilder info = new ColumnInfoBuilder(columnType);
			if (amd.isNominal() && amd.getValueSet() != null) {
				info.addDictionaryValues(amd.getValueSet());
			}
			builder.add(amd.getName(), info.build());
			if (amd.isSpecial()) {
				for (ColumnRole role : ColumnRole.values()) {
					if (role.name().equalsIgnoreCase(amd.getRole())) {
						builder.addColumnMetaData(amd.getName(), role);
					}
				}
			}
		}
		return builder.mergeColumnSetRelation(emd.getAttributeSetRelation()).build();
	}
}

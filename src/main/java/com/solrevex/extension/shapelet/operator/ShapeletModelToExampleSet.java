/*
 * Lays a shapelet model out as an example set, with one real attribute per shapelet key and one
 * row per position along the series. With the ID option, each shapelet is placed at its start
 * position, and the ID attribute holds the row index. Without it, every shapelet starts at row 0.
 * Cells outside a shapelet's span are NaN. The model itself is passed through unchanged on the
 * original port.
 */
package com.solrevex.extension.shapelet.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.shapelet.ioobject.Shapelet;
import com.solrevex.extension.shapelet.ioobject.ShapeletModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.Ontology;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ShapeletModelToExampleSet extends Operator {

	private InputPort shapeletModelInputPort = getInputPorts().createPort("shapelet model", ShapeletModel.class);
	private OutputPort exampleSetOutputPort = getOutputPorts().createPort("example set");
	private OutputPort originalShapeletModelOutputPort = getOutputPorts().createPort("original");
	public static final String PARAMETER_CREATE_WITH_ID = "add_ID";

	public ShapeletModelToExampleSet(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(shapeletModelInputPort, originalShapeletModelOutputPort);
		getTransformer().addGenerationRule(exampleSetOutputPort, ExampleSet.class);
		// Only the optional ID attribute is known before execution, so the metadata is marked as a
		// superset of what is declared.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(this.exampleSetOutputPort) {

			@Override
			public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
				if(getParameterAsBoolean(PARAMETER_CREATE_WITH_ID)){
					unmodifiedMetaData.addAttribute(new AttributeMetaData("ID", Ontology.INTEGER, "id"));
				}
				unmodifiedMetaData.attributesAreSuperset();
				return unmodifiedMetaData;
			}
			
		});
	}

	@Override
	public void doWork() throws OperatorException {
		ShapeletModel shapeletModel = shapeletModelInputPort.getData(ShapeletModel.class);
		originalShapeletModelOutputPort.deliver(shapeletModel);
		List<Attribute> listOfAtts = new LinkedList<Attribute>();

		boolean addID = getParameterAsBoolean(PARAMETER_CREATE_WITH_ID);
		Attribute idAttribute = null;
		if (addID) {
			idAttribute = AttributeFactory.createAttribute("ID", Ontology.INTEGER);
			listOfAtts.add(idAttribute);
		}

		Set<String> shapeletModelKeys = shapeletModel.keys();
		// Example: shapelet A with start 2 and length 3, and shapelet B with start 0 and length 4,
		// give maxShapeletLength 4 and a maximum end of 5. Without the ID option the output has 4
		// rows, with A's values in rows 0 to 2 and NaN in row 3. With the ID option it has 5 rows,
		// A filling rows 2 to 4 and B rows 0 to 3. An empty model yields no rows.
		int maxShapeletLength = 0; 
		int maxShapeletLengthPlusStartPosition = 0;
		for (String key : shapeletModelKeys) {
			listOfAtts.add(AttributeFactory.createAttribute(key, Ontology.REAL));
			Shapelet currentShapelet = shapeletModel.getShapelet(key);
			int currentLength = currentShapelet.getLength();
			int currentLengthPlusStartPosition = currentShapelet.getStartPosition() + currentLength;
			if (currentLength > maxShapeletLength) {
				maxShapeletLength = currentLength;
			}
			if (currentLengthPlusStartPosition > maxShapeletLengthPlusStartPosition) {
				maxShapeletLengthPlusStartPosition = currentLengthPlusStartPosition;
			}
		}

		// Columns follow the order of listOfAtts: the ID attribute first if present, then the keys
		// in set iteration order.
		ExampleSetBuilder builder = ExampleSets.from(listOfAtts);
		int numberOfAttributes = listOfAtts.size();
		int loopLength = maxShapeletLength; // in case of no ID Attr, every shapelet is filled from the first value
		if (addID) {
			loopLength = maxShapeletLengthPlusStartPosition;
		}
		for (int i = 0; i < loopLength; i++) {
			double[] row = new double[numberOfAttributes];
			int j = 0;
			if (addID) {
				// The ID is the row index, which is also the absolute series position used by
				// getCurrentValue.
				row[j] = i;
				j++;
			}
			// This walks the same key set as the attribute loop above, so each value lands in its
			// key's column only while both iterations yield the same order.
			for (String key : shapeletModelKeys) {
				row[j] = getCurrentValue(key, i, addID, shapeletModel);
				j++;
			}
			builder.addRow(row);
		}
		// The role is set here so the ID column is marked as an id, matching the "id" role
		// declared in the metadata rule.
		if (idAttribute != null) {
			builder.withRole(idAttribute, "id");
		}

		exampleSetOutputPort.deliver(builder.build());

	}

	private double getCurrentValue(String key, int i, boolean addID, ShapeletModel shapeletModel) {
		Shapelet currentShapelet = shapeletModel.getShapelet(key);
		if (addID) {
			// Position i is shifted by the start position. For A (start 2, length 3), i=1 gives -1
			// and NaN, i=4 gives the value at index 2, and i=5 gives 3, which is past the end, so
			// NaN.
			int currentPosition = i - currentShapelet.getStartPosition();
			if (currentPosition < 0 || currentPosition >= currentShapelet.getLength()) {
				return Double.NaN;
			} else {
				return currentShapelet.getValues().get(currentPosition);
			}
		} else {
			// Without IDs, the row index is the index into the values, and rows past this
			// shapelet's length are padded with NaN.
			if (i < currentShapelet.getLength()) {
				return currentShapelet.getValues().get(i);
			}
			return Double.NaN;
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The option defaults to false, which yields the compact layout of maxShapeletLength rows.
		types.add(new ParameterTypeBoolean(PARAMETER_CREATE_WITH_ID,
				"If set an ID Attribute is created and the Shapelets will converted to "
				+ "Attributes according to their Start Position and Length. This can increase the "
				+ "size of the output ExampleSet.", 
				false, false));
		return types;
	}

}

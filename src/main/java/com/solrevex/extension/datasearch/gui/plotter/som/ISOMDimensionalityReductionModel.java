/*
 * Appends the self-organizing map's grid position to every example as integer attributes. apply
 * first records the attributes already present, then adds one coordinate attribute per map
 * dimension to the example table and to the set. It then feeds each example's recorded values to
 * the net and writes back the cell the net returns. The given example set is changed in place and
 * returned.
 */
package com.solrevex.extension.datasearch.gui.plotter.som;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.AbstractModel;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.math.som.KohonenNet;

import java.util.ArrayList;
import java.util.List;

/**
 * The self-organizing map trained on the tables' relevance strengths as a model: it adds to each example its grid
 * coordinates on the map (attributes SOM_0, SOM_1, ...).
 */
public class ISOMDimensionalityReductionModel extends AbstractModel {

	private static final long serialVersionUID = 1L;

	private final KohonenNet net;
	private final int dimensions;

	public ISOMDimensionalityReductionModel(ExampleSet exampleSet, KohonenNet net, int dimensions) {
		super(exampleSet);
		this.net = net;
		this.dimensions = dimensions;
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) {
		// These are captured before the SOM_ attributes are added, so the coordinates never feed
		// into the net.
		List<Attribute> inputs = new ArrayList<>();
		exampleSet.getAttributes().forEach(inputs::add);
		List<Attribute> coordinates = new ArrayList<>();
		for (int d = 0; d < dimensions; d++) {
			Attribute coordinate = AttributeFactory.createAttribute("SOM_" + d, Ontology.INTEGER);
			exampleSet.getExampleTable().addAttribute(coordinate);
			exampleSet.getAttributes().addRegular(coordinate);
			coordinates.add(coordinate);
		}
		for (Example example : exampleSet) {
			double[] point = new double[inputs.size()];
			for (int i = 0; i < point.length; i++) {
				point[i] = example.getValue(inputs.get(i));
			}
			int[] cell = net.getCoordinates(point);
			for (int d = 0; d < dimensions; d++) {
				example.setValue(coordinates.get(d), cell[d]);
			}
		}
		return exampleSet;
	}

	/** The size of the map along a dimension. */
	public int getSize(int dimension) {
		// The size is read from the net's dimension array; dimension counts from 0.
		return net.getDimensions()[dimension];
	}
}

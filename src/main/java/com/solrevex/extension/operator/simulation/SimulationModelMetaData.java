package com.solrevex.extension.operator.simulation;

import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.tools.Tools;

import java.util.LinkedList;
import java.util.List;

/**
 * Specific MetaData for simulation Models that are generated in the SimulationBuildingOperator
 * 
 * 
 */
public class SimulationModelMetaData extends MetaData {

	private static final long serialVersionUID = -5176994630535769753L;

	/**
	 * The storedExampleSetMetadata is a cleaned version of the example set contained in an example
	 * set MetaData (= no special attributes).
	 */
	protected ExampleSetMetaData storedExampleSetMetadata;

	/**
	 * Creates an empty SimulationModel MetaData.
	 */
	public SimulationModelMetaData() {
		// The stored example set meta data stays null until setStoredExampleSetMetadata is called,
		// and getDescription and toString read it.
		super(SimulationModel.class);
	}

	/**
	 * Creates a SimulationModel MetaData from the ExampleSet MetaData
	 * 
	 * @param emd
	 */
	public SimulationModelMetaData(ExampleSetMetaData emd) {
		super(SimulationModel.class);
		setStoredExampleSetMetadata(emd, true);
	}

	/**
	 * Creates the SimulaitonModelMetaData from the Simualtion MOdel
	 * 
	 * @param model
	 */
	public SimulationModelMetaData(SimulationModel model) {
		this(model, false);
	}

	/**
	 * Creates the SimulationModelMetaData from the SimulationModel
	 * 
	 * @param model
	 * @param shortend
	 */
	public SimulationModelMetaData(SimulationModel model, boolean shortend) {
		super(model.getClass());
		// Special attributes are always removed from the model's training header, whatever the
		// value of shortend.
		setStoredExampleSetMetadata(model.getExampleSetMetaData(), true);
	}

	/**
	 * Returns the meta data of the example set encapsulated by this model data meta data object.
	 * 
	 * @return
	 */
	public ExampleSetMetaData getStoredExampleSetMetadata() {
		return storedExampleSetMetadata;
	}

	/**
	 * Sets the given example set meta data as the stored meta data. If removeSpecialAttributes is
	 * set, all special attributes are removed from it first.
	 */
	public void setStoredExampleSetMetadata(ExampleSetMetaData emd, boolean removeSpecialAttributes) {
		if (removeSpecialAttributes) {
			// Special attributes are collected first and removed afterwards, so the attribute
			// collection is not changed while it is being iterated.
			List<AttributeMetaData> specialAtts = new LinkedList<AttributeMetaData>();
			for (AttributeMetaData amd : emd.getAllAttributes()) {
				if (amd.isSpecial())
					specialAtts.add(amd);
			}
			for (AttributeMetaData smd : specialAtts) {
				// Changes the passed meta data object in place.
				emd.removeAttribute(smd);
			}
		}
		storedExampleSetMetadata = emd;

	}

	@Override
	public SimulationModelMetaData clone() {
		SimulationModelMetaData smmd = (SimulationModelMetaData) super.clone();
		// The clone gets its own copy, so changes to one object's attributes do not reach the
		// other.
		smmd.setStoredExampleSetMetadata(storedExampleSetMetadata.clone(), false); // we
		// can
		// omit
		// removing
		// special
		// attribute,
		// as
		// this
		// was
		// done
		// earlier
		return smmd;
	}

	public String getDescription() {
		StringBuilder builder = new StringBuilder();
		builder.append("<br/>Simulation Model MetaData" + ": <br/>");
		builder.append("Simulation Model for the following data set:<br/>");
		builder.append(Tools.getLineSeparator());
		builder.append(storedExampleSetMetadata.getDescription());
		return builder.toString();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Simulation Model Meta Data for the following data set:");
		builder.append(Tools.getLineSeparator());
		builder.append(storedExampleSetMetadata.toString());
		return builder.toString();
	}

}

/*
 * Splits one input table into several partitions whose relative sizes come from the partitions
 * parameter, with each partition delivered on its own port of an output port extender. At design
 * time a transformer rule parses the same ratios and derives per-partition meta data through
 * TableMetaDataSplitter; at run time doWork parses, checks and normalizes the ratios before a
 * TableSplitter selects each subset. Negative ratios are raised to zero and all ratios are divided
 * by their sum, so they need not add up to one. The input's annotations are copied onto every
 * partition.
 */
package com.solrevex.extension.blending.examples.sampling;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.execution.Context;
import com.solrevex.example.set.TableMetaDataSplitter;
import com.solrevex.example.set.TableSplitter;
import com.solrevex.example.set.TableSplitterWithCompatibility;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.belt.BeltTools;

import java.util.List;

/**
 * This operator can be used to split a data set into several smaller parts.
 *
 */
public class SplitData extends Operator {

	static public final String PARAMETER_PARTITIONS = "partitions";
	static public final String PARAMETER_SAMPLING_TYPE = "sampling_type";
	static public final String PARAMETER_RATIO = "ratio";

	private final InputPort tableInput = getInputPorts().createPort("example set");
	private final OutputPortExtender outExtender = new OutputPortExtender("partition", getOutputPorts());

	public SplitData(OperatorDescription description) {
		super(description);

		outExtender.start();

		// An unset partitions parameter leaves the output meta data untouched, and a non-numeric
		// entry, which transformMD lets escape as NumberFormatException, becomes a setup warning
		// instead of an exception.
		getTransformer().addRule(() -> {
			try {
				if (isParameterSet(PARAMETER_PARTITIONS)) {
					transformMD();
				}
			} catch (UndefinedParameterError e) {

			} catch (NumberFormatException e) {
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
						"parameter_must_be_numerical", PARAMETER_PARTITIONS));
			}
		});
	}

	private void transformMD() throws UndefinedParameterError {
		String[] ratioStrings = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_PARTITIONS));
		double[] ratios = new double[ratioStrings.length];
		double sum = 0;
		for (int i = 0; i < ratios.length; i++) {
			// Parsing here is unguarded on purpose; the rule registered in the constructor catches
			// the NumberFormatException.
			ratios[i] = Math.max(0.0d, Double.parseDouble(ratioStrings[i]));
			sum += ratios[i];
		}
		if (sum == 0) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
					"split_data.zero_sum", PARAMETER_PARTITIONS));
		}

		TableMetaData inputMD = tableInput.getMetaDataAsOrNull(TableMetaData.class);

		// With a zero sum, normalizing would divide by zero, so every port receives null meta data
		// instead. Example: entries 3 and 1 sum to 4 and become 0.75 and 0.25.
		if (inputMD != null && sum != 0) {
			for (int i = 0; i < ratios.length; i++) {
				ratios[i] /= sum;
			}
			TableMetaDataSplitter splitter = new TableMetaDataSplitter(inputMD, ratios);
			int i = 0;
			// Ports beyond the number of subsets get no meta data delivered in this branch.
			for (OutputPort outputPort : outExtender.getManagedPorts()) {
				if (i < splitter.getNumberOfSubsets()) {
					TableMetaData partitionMD = splitter.selectSingleSubset(i++);
					partitionMD.addToHistory(outputPort);
					outputPort.deliverMD(partitionMD);
				}
			}
		} else {
			outExtender.getManagedPorts().forEach(p -> p.deliverMD(null));
		}
	}

	@Override
	public void doWork() throws OperatorException {
		String[] ratioList = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_PARTITIONS));
		// An empty enumeration is rejected before any parsing, so the ratios array below always
		// has at least one slot.
		if (ratioList.length == 0) {
			throw new UserError(this, 217, PARAMETER_PARTITIONS, getName(), "");
		}

		double[] ratios = new double[ratioList.length];
		double sum = 0;
		{
			int i = 0;
			for (String entry : ratioList) {
				try {
					// A parse failure reports the offending entry itself, not its position.
					ratios[i] = Math.max(0.0d, Double.parseDouble(entry));
				} catch (NumberFormatException e) {
					throw new UserError(this, 211, PARAMETER_PARTITIONS, entry);
				}
				sum += ratios[i++];
			}
		}
		// All entries zero or negative give a zero sum, which cannot be normalized into partition
		// sizes.
		if (sum == 0) {
			throw new UserError(this, "split_data.zero_sum", PARAMETER_PARTITIONS);
		}
		for (int i = 0; i < ratios.length; i++) {
			ratios[i] /= sum;
		}

		IOTable ioTable;
		ioTable = tableInput.getData(IOTable.class);
		int samplingType = getParameterAsInt(PARAMETER_SAMPLING_TYPE);
		// Category index 2 is handed to the splitter as 3; every other index passes through
		// unchanged.
		if (samplingType == 2) {
			samplingType = 3;
		}
		TableSplitter splitter = TableSplitterWithCompatibility.create(ioTable.getTable(), ratios, samplingType,
				getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED),
				getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED), null);
		Context context = BeltTools.getContext(this);

		List<OutputPort> outputs = outExtender.getManagedPorts();

		// The loop follows the ratio count, not the port count, so a subset is built even when no
		// port exists for it and is delivered only if a port at that index exists.
		for (int i = 0; i < ratioList.length; i++) {
			IOTable subTable = new IOTable(splitter.selectSingleSubset(i, context));
			subTable.getAnnotations().addAll(ioTable.getAnnotations());
			if (outputs.size() > i) {
				outputs.get(i).deliver(subTable);
			}
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Each entry is a double limited to 0 to 1 by the parameter type, while doWork itself only
		// clamps values below zero and then normalizes.
		final ParameterTypeEnumeration type = new ParameterTypeEnumeration(PARAMETER_PARTITIONS,
				"The partitions that should be created.", new ParameterTypeDouble(PARAMETER_RATIO,
				"The relative size of this partition.", 0.0d, 1.0d), false);
		type.setPrimary(true);
		type.setOptional(false);
		types.add(type);
		types.add(new ParameterTypeCategory(PARAMETER_SAMPLING_TYPE, "Defines the sampling type of this operator.",
				TableSplitter.getSamplingNames(), 3, false));
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		return types;
	}

}

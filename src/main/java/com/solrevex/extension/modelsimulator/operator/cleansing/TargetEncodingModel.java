/*
 * Preprocessing model that removes listed attributes and target-encodes the remaining regular
 * nominal ones. The full constructor picks the eligible attributes and trains one mapping for
 * each, choosing the regression, two-class or per-class variant from the label. applyOnData then
 * drops attributes and runs each stored mapping in place on the given set. Settings and trained
 * mappings are set at construction and only read afterwards.
 */
package com.solrevex.extension.modelsimulator.operator.cleansing;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorProgress;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.repository.versioned.JsonStorableModel;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TargetEncodingModel extends PreprocessingModel implements JsonStorableModel {

	private static final long serialVersionUID = -4203775081616082145L;

	/**
	 * When true, the names in attributesWithTooMany are dropped and not encoded.
	 */
	private boolean removeWithTooMany = false;

	private List<String> attributesWithTooMany = new LinkedList<>();

	/**
	 * Names dropped whatever removeWithTooMany says.
	 */
	private List<String> removeInAllCases = new LinkedList<>();

	/**
	 * When false, applyOnData only removes attributes and leaves the nominal ones as they are.
	 */
	private boolean performEncoding = true;

	/**
	 * Smoothing factor handed to each mapping; 0 means raw rates or means are kept.
	 */
	private int smoothing = 100;

	/**
	 * Trained mapping keyed by attribute name.
	 */
	private Map<String, TargetEncodingMapping> mappings = new HashMap<>();

	@SuppressWarnings("unused")
	protected TargetEncodingModel() {
	}

	public TargetEncodingModel(ExampleSet exampleSet) {
		super(exampleSet);
	}

	public TargetEncodingModel(ExampleSet exampleSet, PreparationStatistics statistics, boolean removeWithTooMany,
							   List<String> attributesWithTooMany, boolean performEncoding, List<String> removeInAllCases,
							   int smoothing) throws OperatorException {
		this(exampleSet);

		this.removeWithTooMany = removeWithTooMany;
		this.attributesWithTooMany = attributesWithTooMany;
		this.performEncoding = performEncoding;
		this.smoothing = smoothing;
		// Null lists become empty so the contains calls and loops below need no null checks.
		if (this.attributesWithTooMany == null) {
			this.attributesWithTooMany = new LinkedList<>();
		}
		this.removeInAllCases = removeInAllCases;
		if (this.removeInAllCases == null) {
			this.removeInAllCases = new LinkedList<>();
		}

		List<String> nominalAttributes = new LinkedList<>();
		for (Attribute attribute : exampleSet.getAttributes()) {
			// An attribute qualifies if it is regular, not on a removal list that applies, nominal
			// and not of the STRING type; with removeWithTooMany false, an attribute on the
			// too-many list is still encoded.
			if (!exampleSet.getAttributes().getRole(attribute).isSpecial()
					&& !this.removeInAllCases.contains(attribute.getName())
					&& (!this.removeWithTooMany || !this.attributesWithTooMany.contains(attribute.getName()))
					&& (attribute.isNominal() && !Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.STRING))) {
				nominalAttributes.add(attribute.getName());
			}
		}

		mappings.clear();
		for (String toTransform : nominalAttributes) {
			// The label picks the mapping: numerical gives regression, nominal with exactly two
			// counted values gives the two-class mapping, and any other nominal count gives the
			// per-class one. A label that is neither numerical nor nominal gets no mapping.
			if (exampleSet.getAttributes().getLabel().isNumerical()) {
				final TargetEncodingMapping mapping = new TargetEncodingMappingRegression(toTransform, this.smoothing);
				mapping.train(exampleSet, statistics);
				mappings.put(toTransform, mapping);
			} else if (exampleSet.getAttributes().getLabel().isNominal()) {
				Map<String, Integer> counts = statistics.getNominalValueCountHandler().getValueCounts(exampleSet.getAttributes().getLabel().getName());
				if (counts.size() == 2) {
					final TargetEncodingMapping mapping = new TargetEncodingMappingBinominal(toTransform, this.smoothing);
					mapping.train(exampleSet, statistics);
					mappings.put(toTransform, mapping);
				} else {
					final TargetEncodingMapping mapping = new TargetEncodingMappingPolynominal(toTransform, this.smoothing);
					mapping.train(exampleSet, statistics);
					mappings.put(toTransform, mapping);
				}
			}
		}
	}

	@Override
	public ExampleSet applyOnData(ExampleSet exampleSet) throws OperatorException {
		// Removals come first; special attributes and names absent from the set are skipped.
		for (String name : removeInAllCases) {
			final Attribute attribute = exampleSet.getAttributes().get(name);
			if (attribute != null && !exampleSet.getAttributes().getRole(attribute).isSpecial()) {
				exampleSet.getAttributes().remove(attribute);
			}
		}
		if (this.removeWithTooMany) {
			for (String name : attributesWithTooMany) {
				final Attribute attribute = exampleSet.getAttributes().get(name);
				if (attribute != null && !exampleSet.getAttributes().getRole(attribute).isSpecial()) {
					exampleSet.getAttributes().remove(attribute);
				}
			}
		}

		// in case we have an operator with progress, show it
		OperatorProgress progress = null;
		// Progress is reported only if enabled and the operator has a progress object; its total
		// is the number of mappings.
		if (getShowProgress() && getOperator() != null && getOperator().getProgress() != null) {
			progress = getOperator().getProgress();
			progress.setTotal(mappings.size());
		}

		// Each mapping changes the set in place and skips its attribute if that attribute is
		// special.
		if (performEncoding) {
			int progressCounter = 0;
			for (Map.Entry<String, TargetEncodingMapping> mappingEntry : mappings.entrySet()) {
				mappingEntry.getValue().apply(exampleSet);
				if (progress != null) {
					progressCounter++;
					progress.setCompleted(progressCounter);
				}
			}

		}
		return exampleSet;
	}

	@Override
	public boolean isSupportingAttributeRoles() {
		return true;
	}

	@Override
	protected boolean isCreateView() {
		// The given set itself is modified, not a view over it.
		return false;
	}

	@Override
	public Attributes getTargetAttributes(ExampleSet parentSet) {
		return null;
	}

	@Override
	public double getValue(Attribute targetAttribute, double value) {
		return Double.NaN;
	}

	@Override
	protected boolean writesIntoExistingData() {
		// Matches applyOnData, whose mappings add new columns to the underlying example table.
		return true;
	}

	@Override
	public String getName() {
		return "Target Encoding Model";
	}

	@Override
	public String toResultString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getName()).append(Tools.getLineSeparators(2));
		if (removeWithTooMany) {
			builder.append(attributesWithTooMany.size()).append(" attributes will be removed because of too many values.").append(Tools.getLineSeparators(2));
			for (String name : attributesWithTooMany) {
				builder.append(" - ").append(name).append(Tools.getLineSeparator());
			}
		}
		builder.append(Tools.getLineSeparator());
		builder.append("Perform Encoding: ").append(performEncoding ? "yes" : "no").append(Tools.getLineSeparators(2));
		if (performEncoding) {
			builder.append("Model covering ").append(mappings.size()).append(" attributes:").append(Tools.getLineSeparator());
			for (String name : mappings.keySet()) {
				// Attributes on an applicable removal list are left out of the listing.
				if ((!removeWithTooMany || !attributesWithTooMany.contains(name)) && !removeInAllCases.contains(name)) {
					builder.append(" - ").append(name).append(Tools.getLineSeparator());
				}
			}
		}

		builder.append(Tools.getLineSeparator());

		// A factor of 0 or less is reported as no smoothing.
		builder.append("Perform Smoothing: ").append(smoothing > 0 ? "yes (with factor " + smoothing + ")" : "no");
		return builder.toString();
	}
}

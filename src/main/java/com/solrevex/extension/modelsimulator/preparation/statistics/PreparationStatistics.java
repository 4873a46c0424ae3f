package com.solrevex.extension.modelsimulator.preparation.statistics;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;


/**
 * The statistics of a data set that the model simulator and Turbo Prep keep beside (or instead of) the data: the
 * known attributes with their value types and special roles, and per attribute the numerical, date, nominal, missing,
 * distribution and quality figures of its handlers. Stored as JSON field by field.
 */
public class PreparationStatistics {

	/** Attribute name to value type, in the data's order (regular attributes first). */
	private Map<String, Integer> knownAttributes = new LinkedHashMap<>();
	/** Attribute name to special role; regular attributes have none. */
	private Map<String, String> knownRoles = new LinkedHashMap<>();

	private NumericalStatisticsHandler numericalStatisticsHandler = new NumericalStatisticsHandler();
	private DateStatisticsHandler dateStatisticsHandler = new DateStatisticsHandler();
	private NominalValueCountHandler nominalValueCountHandler = new NominalValueCountHandler();
	private MissingHandler missingHandler = new MissingHandler();
	private DistributionHandler distributionHandler = new DistributionHandler();
	private QualityMeasurementsHandler qualityMeasurementsHandler = new QualityMeasurementsHandler();

	private PreparationStatistics() {
		// for JSON
	}

	/** The statistics of every attribute of the data. */
	public PreparationStatistics(ExampleSet exampleSet) {
		Iterator<Attribute> attributes = exampleSet.getAttributes().allAttributes();
		while (attributes.hasNext()) {
			updateStatistics(exampleSet, attributes.next());
		}
	}

	/** A copy; updating one leaves the other as it was. */
	public PreparationStatistics(PreparationStatistics other) {
		knownAttributes = new LinkedHashMap<>(other.knownAttributes);
		knownRoles = new LinkedHashMap<>(other.knownRoles);
		numericalStatisticsHandler = new NumericalStatisticsHandler(other.numericalStatisticsHandler);
		dateStatisticsHandler = new DateStatisticsHandler(other.dateStatisticsHandler);
		nominalValueCountHandler = new NominalValueCountHandler(other.nominalValueCountHandler);
		missingHandler = new MissingHandler(other.missingHandler);
		distributionHandler = new DistributionHandler(other.distributionHandler);
		qualityMeasurementsHandler = new QualityMeasurementsHandler(other.qualityMeasurementsHandler);
	}

	/** (Re)computes the statistics of the attribute on the data; the label's correlation counts on the data's label. */
	public void updateStatistics(ExampleSet exampleSet, Attribute attribute) {
		String name = attribute.getName();
		knownAttributes.put(name, attribute.getValueType());
		AttributeRole role = exampleSet.getAttributes().getRole(attribute);
		if (role != null && role.isSpecial()) {
			knownRoles.put(name, role.getSpecialName());
		} else {
			knownRoles.remove(name);
		}
		numericalStatisticsHandler.update(exampleSet, attribute);
		dateStatisticsHandler.update(exampleSet, attribute);
		nominalValueCountHandler.update(exampleSet, attribute);
		missingHandler.update(exampleSet, attribute);
		distributionHandler.update(exampleSet, attribute);
		qualityMeasurementsHandler.update(exampleSet, attribute);
	}

	public Map<String, Integer> getKnownAttributes() {
		return knownAttributes;
	}

	public Map<String, String> getKnownRoles() {
		return knownRoles;
	}

	public NumericalStatisticsHandler getNumericalStatisticsHandler() {
		return numericalStatisticsHandler;
	}

	public DateStatisticsHandler getDateStatisticsHandler() {
		return dateStatisticsHandler;
	}

	public NominalValueCountHandler getNominalValueCountHandler() {
		return nominalValueCountHandler;
	}

	public MissingHandler getMissingHandler() {
		return missingHandler;
	}

	public DistributionHandler getDistributionHandler() {
		return distributionHandler;
	}

	public QualityMeasurementsHandler getQualityMeasurementsHandler() {
		return qualityMeasurementsHandler;
	}
}

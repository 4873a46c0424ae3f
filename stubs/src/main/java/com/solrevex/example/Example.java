// Stand-in for the SolreVex Studio core: one row of an example set, read and written through its attributes.
package com.solrevex.example;

import com.solrevex.example.table.DataRow;
import com.solrevex.tools.Ontology;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class Example implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String MISSING_VALUE = "?";

	private final DataRow row;

	private final ExampleSet parent;

	public Example(DataRow row, ExampleSet parent) {
		this.row = row;
		this.parent = parent;
	}

	public DataRow getDataRow() {
		return row;
	}

	public Attributes getAttributes() {
		return parent.getAttributes();
	}

	/** The raw value: a number, a nominal index, or milliseconds for dates; NaN if missing. */
	public double getValue(Attribute attribute) {
		return attribute.getValue(row);
	}

	public void setValue(Attribute attribute, double value) {
		attribute.setValue(row, value);
	}

	/** Sets a nominal value (mapping it) or a number given as text; null or "?" sets missing. */
	public void setValue(Attribute attribute, String value) {
		if (value == null || MISSING_VALUE.equals(value)) {
			setValue(attribute, Double.NaN);
		} else if (attribute.isNominal()) {
			setValue(attribute, attribute.getMapping().mapString(value));
		} else {
			try {
				setValue(attribute, Double.parseDouble(value));
			} catch (NumberFormatException e) {
				throw new AttributeTypeException("Cannot set the text '" + value + "' as value of the "
						+ Ontology.VALUE_TYPE_NAMES[attribute.getValueType()] + " attribute '" + attribute.getName() + "'.");
			}
		}
	}

	public String getNominalValue(Attribute attribute) {
		if (!attribute.isNominal()) {
			throw new AttributeTypeException("Extraction of nominal example value for non-nominal attribute '"
					+ attribute.getName() + "' is not possible.");
		}
		double value = getValue(attribute);
		return Double.isNaN(value) || value < 0 ? MISSING_VALUE : attribute.getMapping().mapIndex((int) value);
	}

	public double getNumericalValue(Attribute attribute) {
		if (!attribute.isNumerical()) {
			throw new AttributeTypeException("Extraction of numerical example value for non-numerical attribute '"
					+ attribute.getName() + "' is not possible.");
		}
		return getValue(attribute);
	}

	/** The date of a date attribute, or null if missing. */
	public Date getDateValue(Attribute attribute) {
		if (!attribute.isDateTime()) {
			throw new AttributeTypeException("Extraction of date example value for non-date attribute '"
					+ attribute.getName() + "' is not possible.");
		}
		double value = getValue(attribute);
		return Double.isNaN(value) ? null : new Date((long) value);
	}

	public String getValueAsString(Attribute attribute) {
		return format(attribute, getValue(attribute));
	}

	/** The value of the label attribute, or NaN if there is none. */
	public double getLabel() {
		Attribute label = getAttributes().getLabel();
		return label == null ? Double.NaN : getValue(label);
	}

	/** The value of the prediction attribute, or NaN if there is none. */
	public double getPredictedLabel() {
		Attribute prediction = getAttributes().getPredictedLabel();
		return prediction == null ? Double.NaN : getValue(prediction);
	}

	/** The value of the confidence_&lt;classValue&gt; attribute, or NaN. */
	public double getConfidence(String classValue) {
		Attribute confidence = getAttributes().getConfidence(classValue);
		return confidence == null ? Double.NaN : getValue(confidence);
	}

	/** The text of a raw value: "?" for missing, the nominal value, a date, or the number (integers without fraction). */
	public static String format(Attribute attribute, double value) {
		if (Double.isNaN(value)) {
			return MISSING_VALUE;
		}
		if (attribute.isNominal()) {
			return value < 0 ? MISSING_VALUE : attribute.getMapping().mapIndex((int) value);
		}
		if (attribute.isDateTime()) {
			String pattern = attribute.getValueType() == Ontology.DATE ? "yyyy-MM-dd"
					: attribute.getValueType() == Ontology.TIME ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
			return new SimpleDateFormat(pattern).format(new Date((long) value));
		}
		if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		Iterator<Attribute> attributes = getAttributes().allAttributes();
		while (attributes.hasNext()) {
			text.append(text.length() == 0 ? "" : ", ").append(getValueAsString(attributes.next()));
		}
		return text.toString();
	}
}

/*
 * Builds a write specification that writes the value of one attribute of the current example as a
 * bare JSON value, without a field name. doWork checks the date format and time zone and reads the
 * attribute and output format once. It then hands these, with the data set id from the data
 * context, to createValueWriter and delivers the resulting writer. The writer fetches the
 * attribute and the current example from the WriteContext on each call and converts the value to
 * string, number or boolean. getParameterTypes ties the date and time zone settings to the format
 * choice.
 */
package com.elnoza.operator.json.writing.specifications;

import com.fasterxml.jackson.core.JsonGenerator;
import com.elnoza.json.WriteContext;
import com.elnoza.json.WriteFunction;
import com.elnoza.license.ProductInformation;
import com.elnoza.metadata.JSONWriterDataContextMetaData;
import com.elnoza.objects.JSONWriterDataContextObject;
import com.elnoza.objects.JSONWriterSpecificationObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.metadata.provider.PortBasedMetaDataProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDateFormat;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.Tools;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Delivers a write specification that writes the value of a single attribute into the JSON.
 * 
 */
public class InsertJSONValueOperator extends LicensedOperator {

	public static final String PARAMETER_ATTRIBUTE = "attribute";
	public static final String PARAMETER_FORMAT = "format";
	public static final String PARAMETER_DATE_FORMAT = "date_format";
	public static final String PARAMETER_TIME_ZONE = "time_zone";
	public static final String PARAMETER_MISSINGS_AS_NULL = "missings_as_null";

	private static final String OUTPUT_FORMAT_STRING = "string";
	private static final String OUTPUT_FORMAT_NUMBER = "number";
	private static final String OUTPUT_FORMAT_BOOLEAN = "boolean";

	/**
	 * These are the choices of the format category, with string as the default at index 0, and
	 * each one matches a case in the writer's switch.
	 */
	private static final String[] OUTPUT_FORMATS = { OUTPUT_FORMAT_STRING, OUTPUT_FORMAT_NUMBER, OUTPUT_FORMAT_BOOLEAN };


	/**
	 * The data context supplies the data set id that is read at write time, and its metadata lists
	 * the selectable attributes.
	 */
	private InputPort dataContextInput = getInputPorts().createPort("data context", JSONWriterDataContextObject.class);
	private OutputPort writeSpecOutput = getOutputPorts().createPort("write specification");

	public InsertJSONValueOperator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(writeSpecOutput, JSONWriterSpecificationObject.class);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		DateFormat dateFormat;
		try {
			// A pattern that SimpleDateFormat rejects is reported as a UserError quoting the
			// pattern and the cause.
			dateFormat = new SimpleDateFormat(getParameterAsString(PARAMETER_DATE_FORMAT));
		} catch (IllegalArgumentException e) {
			throw new UserError(this, "invalid_date_format", getParameterAsString(PARAMETER_DATE_FORMAT), e.getMessage());
		}
		int timeZone = getParameterAsInt(PARAMETER_TIME_ZONE);
		// The time zone is stored as an index into Tools.getAllTimeZones() and must lie between 0
		// and length minus 1.
		if (timeZone < 0 || timeZone >= Tools.getAllTimeZones().length) {
			throw new UserError(this, 205, PARAMETER_TIME_ZONE);
		}

		dateFormat.setTimeZone(Tools.getTimeZone(timeZone));

		// Both values are read once here and captured by the writer, so each write call uses the
		// same attribute and format.
		String writeAttribute = getParameterAsString(PARAMETER_ATTRIBUTE);
		String valueTypeName = getParameterAsString(PARAMETER_FORMAT);

		JSONWriterDataContextObject spec = dataContextInput.getData(JSONWriterDataContextObject.class);
		int dataSetId = spec.getDataSetId();

		writeSpecOutput.deliver(new JSONWriterSpecificationObject(createValueWriter(dataSetId, writeAttribute, valueTypeName, dateFormat,
				getParameterAsBoolean(PARAMETER_MISSINGS_AS_NULL))));

	}

	/**
	 * Creates a json value writer that writes the specific attribute value that is described by the
	 * given parameter.
	 */
	private WriteFunction createValueWriter(int dataSetId, String writeAttribute, String valueTypeName, DateFormat dateFormat,
			boolean finalMissingsAsNull) {
		return new WriteFunction() {

			private boolean missingsAsNull = finalMissingsAsNull;

			private static final long serialVersionUID = 1L;

			@Override
			public void write(JsonGenerator out, WriteContext context, boolean isOutmostElement) throws IOException, UserError {
				// A bare value cannot stand as the outermost JSON element, so that case raises a
				// UserError.
				if (isOutmostElement) {
					throw new UserError(InsertJSONValueOperator.this, "web_automation.json.only_object_or_array_allowed");
				}

				Attributes attributes = context.getData(dataSetId).getAttributes();
				Example example = context.getPointer(dataSetId).get();

				// An attribute name missing from the data at write time raises a UserError
				// carrying the name.
				Attribute attribute = attributes.get(writeAttribute);
				if (attribute == null) {
					throw new UserError(InsertJSONValueOperator.this, 160, writeAttribute);
				}

				// For a missing value, which is NaN, a bare null is written only when the flag is
				// set; otherwise nothing is written for this example.
				if (Double.isNaN(example.getValue(attribute))) {
					if (missingsAsNull) {
						out.writeNull();
					}
					return;
				}

				// A format name other than the three constants writes nothing.
				switch (valueTypeName) {
					case OUTPUT_FORMAT_BOOLEAN:
						// handle nominals
						if (attribute.isNominal()) {
							String value = example.getNominalValue(attribute);
							// Nominal "true" in any case, or "1", gives true; other text gives
							// false. For numerical attributes only exactly 1.0 gives true.
							out.writeBoolean("true".equalsIgnoreCase(value) || "1".equals(value));
						} else if (attribute.isNumerical()) {
							out.writeBoolean(example.getValue(attribute) == 1.0d);
						} else {
							throw new UserError(InsertJSONValueOperator.this,
									"error.json.data_attribute_cannot_be_written_as_boolean");
						}
						break;
					case OUTPUT_FORMAT_NUMBER:
						if (attribute.isNominal()) {
							try {
								// Nominal text is parsed as a double, so "12.5" gives 12.5, and
								// text that does not parse raises a UserError.
								out.writeNumber(Double.parseDouble(example.getNominalValue(attribute)));
							} catch (NumberFormatException e) {
								throw new UserError(InsertJSONValueOperator.this,
										"error.json.data_attribute_cannot_be_written_as_number");
							}
						} else {
							// The numeric value is written as a double with no whole-number
							// reduction.
							out.writeNumber(example.getValue(attribute));
						}
						break;
					case OUTPUT_FORMAT_STRING:
						if (attribute.isDateTime()) {
							// The value is read as epoch milliseconds and formatted with the
							// chosen pattern and time zone.
							out.writeString(dateFormat.format(new Date((long) example.getValue(attribute))));
						} else if (attribute.isNumerical()) {
							// Double.toString keeps the fraction, so 7 is written as "7.0".
							out.writeString(Double.toString(example.getValue(attribute)));
						} else {
							out.writeString(example.getNominalValue(attribute));
						}
						break;

				}

			}

		};
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeAttribute(PARAMETER_ATTRIBUTE, "The attribute that is read and written into the JSON.",
				new PortBasedMetaDataProvider(dataContextInput, JSONWriterDataContextMetaData::extractExampleSetMetaData), false, 0));
		types.add(new ParameterTypeCategory(PARAMETER_FORMAT,
				"The format in that the value will be writen in. Will automatically convert the attribute's value if possible.", OUTPUT_FORMATS,
				0, false));
		ParameterType type;
		types.add(type = new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for writing a date attribute.",
				"yyyy-MM-dd HH:mm:ss", false));
		// The date format depends on the format parameter; index 0 of OUTPUT_FORMATS is string,
		// the only branch that formats dates.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_FORMAT, OUTPUT_FORMATS, true, 0));

		types.add(type = new ParameterTypeCategory(PARAMETER_TIME_ZONE,
				"The time zone used for writing dates if not specified in the date string itself.", Tools.getAllTimeZones(),
				Tools.getPreferredTimeZoneIndex()));
		// The time zone gets the same dependency, since only the string branch uses the
		// DateFormat.
		type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_FORMAT, OUTPUT_FORMATS, true, 0));

		types.add(new ParameterTypeBoolean(PARAMETER_MISSINGS_AS_NULL,
				"If checked, missing values will be written as null values in the resulting JSON. Otherwise they will be omitted.", false));

		// Every parameter, inherited ones included, is marked non-expert.
		for (ParameterType typeI : types) {
			typeI.setExpert(false);
		}
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
	}



}

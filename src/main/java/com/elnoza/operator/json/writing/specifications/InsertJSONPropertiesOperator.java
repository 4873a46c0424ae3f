/*
 * Builds a write specification that writes several named JSON properties, each taken from one
 * attribute of the current example of a data set. doWork checks the date format and time zone,
 * creates one WriteFunction per row of the property list through createPropertyWriter, and wraps
 * them in a single writer that calls them in list order. It then delivers that writer. Attribute
 * values are read only later, when the writer runs with a WriteContext that supplies the data set
 * and its current-example pointer by id. getParameterTypes defines the property rows, the handling
 * of missing values, the date pattern and the time zone.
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
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.tools.Tools;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class InsertJSONPropertiesOperator extends LicensedOperator {

	public static final String PARAMETER_PROPERTIES = "insert_properties";
	public static final String PARAMETER_DATE_FORMAT = "date_format";
	public static final String PARAMETER_TIME_ZONE = "time_zone";
	public static final String PARAMETER_MISSINGS_AS_NULL = "missings_as_null";

	/**
	 * These are the choices of the property type category, with string as the default at index 0,
	 * and each one matches a case in the writer's switch.
	 */
	private static final String OUTPUT_FORMAT_STRING = "string";
	private static final String OUTPUT_FORMAT_NUMBER = "number";
	private static final String OUTPUT_FORMAT_BOOLEAN = "boolean";

	private static final String[] OUTPUT_FORMATS = { OUTPUT_FORMAT_STRING, OUTPUT_FORMAT_NUMBER, OUTPUT_FORMAT_BOOLEAN };


	/**
	 * The data context delivered here gives the data set id, and its metadata fills the attribute
	 * choices in getParameterTypes.
	 */
	private InputPort dataContextInput = getInputPorts().createPort("data context", JSONWriterDataContextObject.class);

	private OutputPort writeSpecOutput = getOutputPorts().createPort("write specification");

	public InsertJSONPropertiesOperator(OperatorDescription description) {
		super(description);
		// Declares that the output port yields a JSONWriterSpecificationObject.
		getTransformer().addGenerationRule(writeSpecOutput, JSONWriterSpecificationObject.class);

	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		DateFormat dateFormat;
		try {
			// An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, which is
			// turned into a UserError that quotes the pattern and the cause.
			dateFormat = new SimpleDateFormat(getParameterAsString(PARAMETER_DATE_FORMAT));
		} catch (IllegalArgumentException e) {
			throw new UserError(this, "invalid_date_format", getParameterAsString(PARAMETER_DATE_FORMAT), e.getMessage());
		}
		int timeZone = getParameterAsInt(PARAMETER_TIME_ZONE);
		// The time zone parameter is an index into Tools.getAllTimeZones(), so anything outside 0
		// to length minus 1 is rejected before the lookup.
		if (timeZone < 0 || timeZone >= Tools.getAllTimeZones().length) {
			throw new UserError(this, 205, PARAMETER_TIME_ZONE);
		}

		// This single DateFormat, with its zone set, is shared by every property writer built in
		// this run.
		dateFormat.setTimeZone(Tools.getTimeZone(timeZone));

		// Each row holds the attribute name at index 0 and an encoded tuple at index 1, which is
		// decoded below into the property name and the type name.
		List<String[]> outputList = getParameterList(PARAMETER_PROPERTIES);
		JSONWriterDataContextObject spec = dataContextInput.getData(JSONWriterDataContextObject.class);
		// Only the id is kept, so the writers look up the data and the current example in the
		// WriteContext each time they write.
		int dataSetId = spec.getDataSetId();
		// instantiate the actual writer functions, with all static options being cached
		List<WriteFunction> propertyWriters = new LinkedList<>();
		for (String[] attributeTupel : outputList) {
			String attributeName = attributeTupel[0];

			String[] propertyTupel = ParameterTypeTupel.transformString2Tupel(attributeTupel[1]);

			String propertyName = propertyTupel[0];
			String propertyValueTypeName = propertyTupel[1];

			propertyWriters.add(createPropertyWriter(dataSetId, attributeName, propertyName, propertyValueTypeName, dateFormat,
					getParameterAsBoolean(PARAMETER_MISSINGS_AS_NULL)));
		}

		WriteFunction writer = new WriteFunction() {

			private static final long serialVersionUID = 3725710464063207227L;

			@Override
			public void write(JsonGenerator out, WriteContext context, boolean isOutmostElement) throws IOException, UserError {
				// All properties are skipped when isInScope rejects the current example. Otherwise
				// they are written in parameter-list order, so that list also fixes the order of
				// the JSON fields.
				if (!isInScope(context, context.getPointer(dataSetId).get())) {
					return;
				}
				for (WriteFunction propertyWriter : propertyWriters) {
					propertyWriter.write(out, context);
				}
			}
		};
		writeSpecOutput.deliver(new JSONWriterSpecificationObject(writer));

	}

	/**
	 * Creates a json property writer that writes the value of the given attribute as a property with
	 * the given name and value type.
	 */
	private WriteFunction createPropertyWriter(int dataSetId, String attributeName, String propertyName, String propertyValueTypeName,
			DateFormat dateFormat, boolean missingsAsNull) {
		return new WriteFunction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void write(JsonGenerator out, WriteContext context, boolean isOutmostElement) throws IOException, UserError {
				// Writing a named field needs an enclosing object, so this writer cannot be the
				// outermost element.
				if (isOutmostElement) {
					throw new UserError(InsertJSONPropertiesOperator.this, "web_automation.json.only_object_or_array_allowed");
				}

				Attributes attributes = context.getData(dataSetId).getAttributes();
				Example example = context.getPointer(dataSetId).get();

				// The attribute is looked up by name on every call, and an unknown name raises a
				// UserError carrying that name.
				Attribute attribute = attributes.get(attributeName);
				if (attribute == null) {
					throw new UserError(InsertJSONPropertiesOperator.this, 160, attributeName);
				}

				// NaN marks a missing value. With the flag set the property is written as "name":
				// null; without it the property is left out entirely.
				if (Double.isNaN(example.getValue(attribute))) {
					if (missingsAsNull) {
						out.writeNullField(propertyName);
					}
					return;
				}

				// A type name other than the three constants writes nothing.
				switch (propertyValueTypeName) {
					case OUTPUT_FORMAT_BOOLEAN:
						// handle nominals
						if (attribute.isNominal()) {
							String value = example.getNominalValue(attribute);
							// Nominal "true" in any case, or "1", gives true; any other text, such
							// as "yes" or "0", gives false.
							out.writeBooleanField(propertyName, "true".equalsIgnoreCase(value) || "1".equals(value));
						} else if (attribute.isNumerical()) {
							// Only exactly 1.0 counts as true, so 2.0 or 0.5 give false.
							out.writeBooleanField(propertyName, example.getValue(attribute) == 1.0d);
						} else {
							throw new UserError(InsertJSONPropertiesOperator.this, "webautomation.json.data_attribute_cannot_be_written_as_boolean");
						}
						break;
					case OUTPUT_FORMAT_NUMBER:
						double numericalValue = example.getValue(attribute);
						// Nominal values holding numeric text are written as that number.
						if (attribute.isNominal()) {
							try {
								// The attribute's nominal text replaces the value: "42" becomes
								// 42.0, and "abc" raises a UserError.
								numericalValue = Double.parseDouble(example.getNominalValue(attribute));
							} catch (NumberFormatException e) {
								throw new UserError(InsertJSONPropertiesOperator.this,
										"error.json.data_attribute_cannot_be_written_as_number");
							}
						}
						// A whole number is written without a fraction: 3.0 casts to 3 and
						// compares equal, so 3 is written, while 2.5 stays 2.5. Something like
						// 1e20 overflows the cast, fails the comparison and is written as a
						// double.
						if (numericalValue == (long) numericalValue) {
							out.writeNumberField(propertyName, (long) numericalValue);
						} else {
							out.writeNumberField(propertyName, numericalValue);
						}
						break;
					case OUTPUT_FORMAT_STRING:
						if (attribute.isDateTime()) {
							// The value is taken as milliseconds since the epoch and passed to
							// Date(long), dropping any fraction, then formatted with the chosen
							// pattern and zone.
							out.writeStringField(propertyName, dateFormat.format(new Date((long) example.getValue(attribute))));
						} else if (attribute.isNumerical()) {
							double dValue = example.getValue(attribute);
							// This uses the same whole-number test, so 7.0 is written as "7" and
							// 7.25 as "7.25".
							if (dValue == (long) dValue) {
								out.writeStringField(propertyName, Long.toString((long) dValue));
							} else {
								out.writeStringField(propertyName, Double.toString(dValue));

							}
						} else {
							out.writeStringField(propertyName, example.getNominalValue(attribute));
						}
						break;

				}

			}

		};
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Each row pairs an attribute, chosen from the data context's example set metadata, with a
		// tuple of property name and type, where the type defaults to string.
		types.add(new ParameterTypeList(PARAMETER_PROPERTIES,
				"The list of properties that are written to json from specified attributes.",
				new ParameterTypeAttribute("attribute", "The attribute to read from.", new PortBasedMetaDataProvider(dataContextInput,
						JSONWriterDataContextMetaData::extractExampleSetMetaData), true, 0),
				new ParameterTypeTupel("property_name_and_type", "The name and type of the property.",
						new ParameterType[] { new ParameterTypeString("property_name", "The name of the property"),
								new ParameterTypeCategory("property_type",
										"The property value type. Attributes will be converted automatically into this type if possible.",
										OUTPUT_FORMATS, 0) }),
				false));
		// The default of false leaves missing values out of the JSON.
		types.add(new ParameterTypeBoolean(PARAMETER_MISSINGS_AS_NULL,
				"If checked, missing values will be written as null values in the resulting JSON. Otherwise they will be omitted.", false));
		types.add(new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for writing attributes of type date.",
				"yyyy-MM-dd HH:mm:ss", false));

		types.add(new ParameterTypeCategory(PARAMETER_TIME_ZONE, "The time zone used for writing dates.", Tools.getAllTimeZones(),
				Tools.getPreferredTimeZoneIndex()));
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

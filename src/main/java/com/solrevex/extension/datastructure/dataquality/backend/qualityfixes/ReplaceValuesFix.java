package com.solrevex.extension.datastructure.dataquality.backend.qualityfixes;

import com.solrevex.extension.datastructure.dataquality.backend.helper.IdAttributeInfoContainer;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractDefaultFixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.features.construction.AttributeConstruction;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;

/**
 * This class creates a process structure to replace values of single examples.
 */
public class ReplaceValuesFix extends AbstractDefaultFixCreator {

	/**
	 * Constants
	 */
	public static final String NAME = "Replace Values";
	public static final QualityFixType KEY = QualityFixType.REPLACE_VALUES;
	public static final String DESCRIPTION = "The values of the attributes will be replaced by %s.";
	public static final String GENERATE_ATTRIBUTE_VALUE = "if ( %s , %s , %s)";
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String REPLACE_VALUE_DATE = "date_parse_custom(&quot;%s&quot;," + "&quot;" + DATE_TIME_FORMAT
			+ "&quot;,&quot;us&quot;)";

	/**
	 * Properties
	 */
	private Map<String, Pair<Pair<Integer, Double>, List<Integer>>> replaceMap;
	private IdAttributeInfoContainer idAttributeInfoContainer;

	/**
	 * Constructor
	 *
	 * @param replaceMap ... of which values should be replaced
	 * @param idAttributeInfoContainer id attribute information
	 */
	public ReplaceValuesFix(Map<String, Pair<Pair<Integer, Double>, List<Integer>>> replaceMap, IdAttributeInfoContainer idAttributeInfoContainer) {
		this.replaceMap = replaceMap;
		this.idAttributeInfoContainer = idAttributeInfoContainer;
	}

	/**
	 * Returns the key of this fix class.
	 *
	 * @return the key of this fix class.
	 */
	public QualityFixType getKey() {
		return KEY;
	}

	/**
	 * Returns the description of this fix class.
	 *
	 * @return the description of this fix class.
	 */
	@Override
	public String getDescription() {
		// The description is always formatted with "average", whatever replacement values the map
		// holds.
		return String.format(DESCRIPTION, "average");
	}

	/**
	 * Returns the name of this fix class.
	 *
	 * @return the name of this fix class.
	 */
	public String getName() {
		return NAME;
	}

	/**
	 * Updates a process with this fix implementation.
	 *
	 * @param process          the main process.
	 * @param previousOutputPort the previous used output port.
	 * @return the changed process containing this fix
	 * @throws OperatorCreationException if an operator could not be created
	 */
	public OutputPort updateProcess(ExecutionUnit process, OutputPort previousOutputPort) throws OperatorCreationException {
		// The construction operator sits between the preparing and post-processing ID steps, and
		// its expressions compare against `id`, so this order has to stay.
		previousOutputPort = addPreparingIDAttributeOperators(process, previousOutputPort, this.idAttributeInfoContainer);

		Operator generateAttributesOp = OperatorService.createOperator(AttributeConstruction.class);

		List<Pair<String, String>> parameterValues = new ArrayList<>();

		for (Map.Entry<String, Pair<Pair<Integer, Double>, List<Integer>>> entry : replaceMap.entrySet()) {
			String attName = entry.getKey();
			int attType = entry.getValue().getFirst().getFirst();
			double replaceValue = entry.getValue().getFirst().getSecond();
			List<Integer> exampleIds = entry.getValue().getSecond();

			// Non-date values use Java's double text form; 40 becomes "40.0".
			String replaceValueString = String.valueOf(replaceValue);

			// Date-time replacement values are held as epoch milliseconds. They are formatted in
			// UTC with a US locale and wrapped in date_parse_custom using the same pattern, so the
			// expression parses them back. For example, 0 becomes "1970-01-01 00:00:00.000". The
			// long cast drops any fractional milliseconds.
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attType, Ontology.DATE_TIME)) {
				String dateString = DateTimeFormatter.ofPattern(DATE_TIME_FORMAT, Locale.US).withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli((long)replaceValue));
				replaceValueString = String.format(REPLACE_VALUE_DATE, dateString);
			}

			// The listed example ids become one OR condition, e.g. [3, 7] gives "id == 3 || id ==
			// 7".
			String idString = exampleIds.stream().map(exampleId -> "id == " + exampleId).collect(Collectors.joining(" || "));

			// The result is written back under the same attribute name. Listed rows get the
			// replacement and all other rows keep their own value, e.g. "if ( id == 3 , 40.0 ,
			// [age])".
			parameterValues.add(new Pair<>(attName, String.format(GENERATE_ATTRIBUTE_VALUE, idString, replaceValueString, "[" + attName + "]")));
		}

		// Puts one function description per attribute into a single construction operator, so all
		// attributes are replaced in one step.
		setParameterList(generateAttributesOp, parameterValues, null, null, "function_descriptions");

		previousOutputPort = addSingleProcessingOperator(process, generateAttributesOp, previousOutputPort);

		return addPostProcessingIDAttributeOperators(process, previousOutputPort, this.idAttributeInfoContainer, new ArrayList<>());
	}

	/**
	 * Empty constructor.
	 */
	public ReplaceValuesFix(){}

	/**
	 * @return the replaceMap containing <attributeName, <<attributeType, replacementValue>, exampleIds>>
	 */
	public Map<String, Pair<Pair<Integer, Double>, List<Integer>>> getReplaceMap() {
		return replaceMap;
	}

	/**
	 * @param replaceMap the replaceMap containing <attributeName, <<attributeType, replacementValue>, exampleIds>>
	 */
	public void setReplaceMap(Map<String, Pair<Pair<Integer, Double>, List<Integer>>> replaceMap) {
		this.replaceMap = replaceMap;
	}

	/**
	 * @return the id attribute information of the example set.
	 */
	public IdAttributeInfoContainer getIdAttributeInfoContainer() {
		return idAttributeInfoContainer;
	}

	/**
	 * @param idAttributeInfoContainer the id attribute information of the example set.
	 */
	public void setIdAttributeInfoContainer(IdAttributeInfoContainer idAttributeInfoContainer) {
		this.idAttributeInfoContainer = idAttributeInfoContainer;
	}
}

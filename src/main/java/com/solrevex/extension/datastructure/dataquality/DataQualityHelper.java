package com.solrevex.extension.datastructure.dataquality;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.example.Attributes;
import com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks.MissingValuesCheck;
import com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks.NominalOutlierCheck;
import com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks.SimilarValuesNominalCheck;
import com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks.TukeyTestOutlierCheck;
import com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks.WrongTypeCheck;
import com.solrevex.extension.datastructure.dataquality.backend.dto.FixConfigurationDto;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AttributeQualityCheck;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.DataSetQualityCheck;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Helper functions and constants for the rest of the extension.
 *
 */
public class DataQualityHelper {

	/**
	 * These lists contain instances of all implemented quality checks (in other words: they determine which quality
	 * checks will be run).
	 *
	 * Add any new implemented quality checks to the initialization below.
	 *
	 */
	public static final List<DataSetQualityCheck> DATA_SET_QUALITY_CHECKS = initializeDataSetQualityChecks();
	/**
	 * Both lists are built once when the class loads and are shared by all callers.
	 */
	public static final List<AttributeQualityCheck> ATTRIBUTE_QUALITY_CHECKS = initializeAttributeQualityChecks();

	/**
	 *  Returns the element of the map associated with the key, e.g. a possible fix for an issue.
	 *
	 * @param key
	 * 		key of the desired element of the map
	 * @param type
	 * 		describes the value of the element
	 * @param map
	 * 		map with the same types as the arguments
	 * @param <R>
	 * 		type of the map keys
	 * @param <S>
	 * 		type of the map values
	 * @return S
	 * 		the map element associated with the key
	 * @throws IllegalArgumentException
	 * 		if the map does not contain the key
	 */
	public static <R, S> S getFromMapOrException(R key, String type, Map<R, S> map) {
		// The key is tested with containsKey rather than by checking the result of get, so a key
		// mapped to null returns null instead of throwing.
		if (map.containsKey(key)) {
			return map.get(key);
		} else {
			throw new IllegalArgumentException("There is no " + type + " with the provided key: " + key);
		}
	}

	/**
	 * If one of the helper attributes of this extension already exists in an example set, find a name
	 * for a replacement by adding a numeric suffix.
	 *
	 * @param attributes
	 * 		of the example set to inspect
	 * @param helperAttributeName
	 * 		that has to be changed
	 * @return a helper attribute name that does not exist in the attributes
	 */
	public static String getHelperAttName(Attributes attributes, String helperAttributeName) {
		int i = 0;
		// Loops until the name is absent from the attributes. A name that is already free is
		// returned unchanged, with no suffix.
		while (attributes.get(helperAttributeName) != null) {
			i++;
			helperAttributeName = helperAttributeName + String.valueOf(i);
		}
		return helperAttributeName;
	}

	/**
	 * Pay attention when creating dataset checks, since the data set will be checked using this list.
	 *
	 * @return List of DataSetQualityChecks that should be checked for quality issues within an input example set.
	 */
	private static List<DataSetQualityCheck> initializeDataSetQualityChecks() {
		List<DataSetQualityCheck> result = new ArrayList<>();
		// Empty, so no data set level checks run.
		return result;
	}

	/**
	 * Pay attention when extending attribute checks, since every column's quality issues will be checked using this
	 * list.
	 *
	 * @return List of AttributeQualityChecks that should be checked for quality issues in every column of an input
	 * example set.
	 */
	private static List<AttributeQualityCheck> initializeAttributeQualityChecks() {
		List<AttributeQualityCheck> result = new ArrayList<>();
		// The checks are kept in the order they are added here.
		result.add(new MissingValuesCheck());
		result.add(new TukeyTestOutlierCheck(1));
		// For NominalOutlierCheck the argument is the threshold that the Tukey test result must
		// reach for a value to be reported.
		result.add(new NominalOutlierCheck(1));
		result.add(new SimilarValuesNominalCheck(2));
		result.add(new WrongTypeCheck());
		return result;
	}

	/**
	 * Creates a FixConfigurationDto object from its JSON representation and returns it.
	 *
	 * @param qualityFixType
	 * 		type of the fix that determines the DTO type
	 * @param fixConfigurationDtoString
	 * 		JSON string of the configuration
	 * @return the configuration, or {@code null} if it is missing, has no DTO type or could not be read
	 */
	public static FixConfigurationDto createFixPropertyDto(QualityFixType qualityFixType, String fixConfigurationDtoString) {
		// Three cases give null: no configuration string, a fix type without a DTO type reference,
		// or JSON that cannot be read. Callers must handle all of them.
		if (fixConfigurationDtoString == null) {
			return null;
		}
		TypeReference<? extends FixConfigurationDto> typeReference = qualityFixType.getTypeReference();
		if (typeReference == null) {
			return null;
		}
		ObjectMapper mapper = new ObjectMapper();
		FixConfigurationDto fixConfigurationDto = null;
		try {
			// The type reference from the fix type decides which concrete DTO class is created
			// from the JSON.
			fixConfigurationDto = mapper.readValue(fixConfigurationDtoString, typeReference);
		} catch (IOException e) {
			Logger.getLogger(DataQualityHelper.class.getName()).warning("Failed to convert JSON string to Object.");
			Logger.getLogger(DataQualityHelper.class.getName()).warning("Error message: " + e.getLocalizedMessage());
		}
		return fixConfigurationDto;
	}
}

package com.solrevex.extension.streaming.raap;

import java.util.List;
import java.util.Map;

import com.solrevex.extension.streaming.raap.data.DataType;

/**
 * Applies a model to rows. A row holds one value per schema entry, in schema order: a String for a nominal or text
 * type, a Number for a numerical type, null for a missing value.
 */
public interface SolreVexModelApplier {

	/**
	 * @return the attributes the model reads, by name in row order, with their types
	 */
	Map<String, DataType> getInputSchema();

	/**
	 * @return the attributes applying the model gives (prediction and confidences), by name in row order, with their
	 *         types
	 */
	Map<String, DataType> getOutputSchema();

	/**
	 * Applies the model.
	 *
	 * @param rows rows of the input schema
	 * @return one row of the output schema per input row
	 * @throws Exception if the model cannot be applied to the rows
	 */
	List<Object[]> apply(List<Object[]> rows) throws Exception;
}

package com.solrevex.extension.pythonscripting.serialization;

/**
 * Reads an example set written by {@link TabularDataToEncodedCsvSerializer}.
 */
public class ExampleSetEncodedCsvDeserializer extends ExampleSetCSVDeserializer {

	@Override
	public String[] getExtension() {
		return new String[] {"csv-encoded", "pmd-encoded"};
	}
}

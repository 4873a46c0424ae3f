package com.solrevex.extension.pythonscripting.serialization;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.adaption.belt.TableViewingTools;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;

/**
 * Writes an example set or a data table as {@link ExampleSetCSVSerializer} does, under the extensions of text that
 * travels unencoded (csv-encoded, pmd-encoded).
 */
public class TabularDataToEncodedCsvSerializer extends ExampleSetCSVSerializer {

	@Override
	protected ExampleSet toExampleSet(IOObject resource) {
		return resource instanceof IOTable ? TableViewingTools.getView((IOTable) resource) : (ExampleSet) resource;
	}

	@Override
	public String[] getExtension() {
		return new String[] {"csv-encoded", "pmd-encoded"};
	}

	@Override
	public boolean canHandle(IOObject resource) {
		return resource instanceof ExampleSet || resource instanceof IOTable;
	}
}

/*
 * Extends a simple example set with a metadata table and three correspondence flags (schema,
 * instance, both). All of these start unset and change only through their setters, which the code
 * never calls itself.
 */
package com.solrevex.extension.datasearch.exampleset;

import com.solrevex.example.Attribute;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.extension.datasearch.json.MetaDataTable;

import java.util.Map;

/**
 * The class extends the {@link SimpleExampleSet} and adds a {@link MetaDataTable} to it. The
 * {@link MetaDataTable} can be queried via the {@link #getMetaData()} method.
 */
public class TranslateExampleSet extends SimpleExampleSet {

	private static final long serialVersionUID = 1L;
	/**
	 * The three flags are independent: nothing here derives bothCorrespondending from the other
	 * two, so callers set each one themselves.
	 */
	private boolean schemaCorrespondending = false;
	private boolean instanceCorrespondending = false;
	private boolean bothCorrespondending = false;
	
	/**
	 * A fresh table is created per instance, so getMetaData returns an object even if setMetaData
	 * is never called.
	 */
	private MetaDataTable metaData = new MetaDataTable();
	
	public TranslateExampleSet(ExampleTable exampleTable) {
		super(exampleTable);
	}

	public TranslateExampleSet(ExampleTable exampleTable, Map<Attribute, String> specialAttributes) {
		// Hands the special attribute map to the superclass constructor along with null for its
		// middle argument.
		super(exampleTable, null, specialAttributes);
	}


	public MetaDataTable getMetaData() {
		return metaData;
	}

	/**
	 * Stores the given reference as is, replacing the table created at construction.
	 */
	public void setMetaData(MetaDataTable metaData) {
		this.metaData = metaData;
	}

	public boolean isSchemaCorrespondending() {
		return schemaCorrespondending;
	}

	public void setSchemaCorrespondending(boolean schemaCorrespondending) {
		this.schemaCorrespondending = schemaCorrespondending;
	}

	public boolean isInstanceCorrespondending() {
		return instanceCorrespondending;
	}

	public void setInstanceCorrespondending(boolean instanceCorrespondending) {
		this.instanceCorrespondending = instanceCorrespondending;
	}

	public boolean isBothCorrespondending() {
		return bothCorrespondending;
	}

	public void setBothCorrespondending(boolean bothCorrespondending) {
		this.bothCorrespondending = bothCorrespondending;
	}
}
